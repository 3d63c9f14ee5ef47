/*
 * Process-wide registry of GeoMultipartRule vetoes: allows first lets a GeoMultipartCollisionAware
 * target refuse, then requires every registered rule to agree.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1297;

public final class GeoMultipartRules {
    private static final List<GeoMultipartRule> RULES = new CopyOnWriteArrayList<>();

    private GeoMultipartRules() {
    }

    /**
     * Duplicates are kept, and unregister removes only the first matching entry.
     */
    public static void register(GeoMultipartRule rule) {
        RULES.add(rule);
    }

    public static void unregister(GeoMultipartRule rule) {
        RULES.remove(rule);
    }

    public static boolean allows(GeoMultipartInteractionType interaction,
                                 GeoEntityPart<?> sourcePart,
                                 class_1297 target) {
        if (target instanceof GeoMultipartCollisionAware aware && !aware.canInteractWithMultipart(interaction, sourcePart)) {
            return false;
        }
        // Walks a snapshot in registration order and stops at the first refusal; with no rules and
        // no target veto the result is true.
        for (GeoMultipartRule rule : RULES) {
            if (!rule.allows(interaction, sourcePart, target)) {
                return false;
            }
        }
        return true;
    }
}
