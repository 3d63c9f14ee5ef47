/*
 * Holds a global list of rules and answers whether an interaction is allowed. The other entity's
 * own canInteractWithMultipart check runs first, then each registered rule in order, and the first
 * refusal denies.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

public final class GeoMultipartRules {
    /**
     * Copy-on-write, so the loop in allows keeps working while rules are added or removed.
     * Duplicates are kept, and unregister removes only the first match.
     */
    private static final List<GeoMultipartRule> RULES = new CopyOnWriteArrayList<>();

    private GeoMultipartRules() {
    }

    public static void register(GeoMultipartRule rule) {
        RULES.add(rule);
    }

    public static void unregister(GeoMultipartRule rule) {
        RULES.remove(rule);
    }

    public static boolean allows(GeoMultipartInteractionType interactionType, GeoEntityPart<?> part, Entity other) {
        if (other instanceof GeoMultipartCollisionAware aware && !aware.canInteractWithMultipart(interactionType, part)) {
            return false;
        }

        for (GeoMultipartRule rule : RULES) {
            if (!rule.allows(interactionType, part, other)) {
                return false;
            }
        }

        // With no rules and no refusal from the entity, everything is allowed.
        return true;
    }
}
