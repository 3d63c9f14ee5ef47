/*
 * Push handling options: none, vanilla pushing, or pushing out.
 */
package dev.fentanix.chaoslib.common.api.multipart;

public enum GeoMultipartPushBehaviour {
    NONE,
    VANILLA,
    PUSH_OUT
}
