/*
 * Possible origins of part poses, from server-side to client visual only.
 */
package dev.fentanix.chaoslib.common.api.multipart;

public enum GeoMultipartPoseSource {
    SERVER,
    SERVER_ANIMATION,
    EXTERNAL_SERVER,
    CLIENT_VISUAL_ONLY
}
