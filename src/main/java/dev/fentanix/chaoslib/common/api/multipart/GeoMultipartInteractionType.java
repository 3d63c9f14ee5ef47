/*
 * Kinds of interaction between a part and another entity that rules can allow or deny.
 */
package dev.fentanix.chaoslib.common.api.multipart;

public enum GeoMultipartInteractionType {
    COLLISION,
    SUPPORT,
    TARGETING,
    PROJECTILE,
    DAMAGE,
    INTERACTION
}
