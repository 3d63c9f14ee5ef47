/*
 * Keys under which an animatable keeps separate animation managers.
 */
package dev.fentanix.chaoslib.common.animatable.cache;

public enum AnimationRuntimeSide {
    CLIENT_VISUAL,
    CLIENT_PREDICTED_HITBOX,
    SERVER_AUTHORITATIVE
}
