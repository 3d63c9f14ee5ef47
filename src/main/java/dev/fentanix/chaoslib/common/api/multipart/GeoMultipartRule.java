/*
 * Single check deciding whether a part may join an interaction with another entity.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface GeoMultipartRule {
    boolean allows(GeoMultipartInteractionType interactionType, GeoEntityPart<?> part, Entity other);
}
