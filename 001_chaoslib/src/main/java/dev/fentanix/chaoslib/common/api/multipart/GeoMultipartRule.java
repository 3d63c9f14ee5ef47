/*
 * Predicate deciding whether a source part may interact with a target entity.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.class_1297;

@FunctionalInterface
public interface GeoMultipartRule {
    boolean allows(GeoMultipartInteractionType interaction,
                   GeoEntityPart<?> sourcePart,
                   class_1297 target);
}
