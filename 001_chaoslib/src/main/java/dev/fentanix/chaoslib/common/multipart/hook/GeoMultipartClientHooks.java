/*
 * Static client-side entry points that route targeting, attack cooldown and debug hitbox rendering
 * through multipart raycasts and per-entity multipart settings. updatePickTarget and
 * findTargetedEntityHit call GeoMultipartRaycastHelper.findMultipartHit with the caller's
 * tickDelta. findTargetedPart, and sendAttackHint through it, calls findMultipartPartHit with a
 * tick delta read from the client itself. Each raycast entry point does nothing, or returns empty,
 * when method_1560 yields null. The render helpers only act on entities that implement
 * GeoMultipartEntity, and otherwise return false or the supplied vanilla box.
 */
package dev.fentanix.chaoslib.common.multipart.hook;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartRaycastHelper;
import dev.fentanix.chaoslib.common.mixin.multipart.client.MinecraftClientAccessor;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitResult;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3966;

@ClientOnly
public final class GeoMultipartClientHooks {
    private GeoMultipartClientHooks() {
    }

    /**
     * Writes field_1765 and field_1692 only when a multipart hit exists, so a target already set
     * by the client stays when the raycast finds nothing; field_1692 receives the hit's entity
     * from method_17782.
     */
    public static void updatePickTarget(class_310 client, float tickDelta) {
        class_1297 cameraEntity = client.method_1560();

        if (cameraEntity == null) {
            return;
        }

        GeoMultipartRaycastHelper.findMultipartHit(client, cameraEntity, tickDelta).ifPresent(hitResult -> {
            client.field_1765 = hitResult;
            client.field_1692 = hitResult.method_17782();
        });
    }

    public static void sendAttackHint(class_310 client) {
        // The hint applies only when the targeted part's owner implements GeoMultipartEntity, and
        // only when field_1761 is present and method_2924 returns true; it then writes an attack
        // cooldown of 10 through the accessor mixin.
        findTargetedPart(client).ifPresent(hit -> {
            class_1297 owner = hit.part().getOwner();

            if (!(owner instanceof GeoMultipartEntity)) {
                return;
            }

            if (client.field_1761 != null && client.field_1761.method_2924()) {
                ((MinecraftClientAccessor) client).setAttackCooldown(10);
            }
        });
    }

    @Deprecated
    public static void sendUseHint(class_310 client) {
    }

    /**
     * Compares squared distances to avoid a square root: with a forced render distance of 64, the
     * entity is forced when method_5649 to the camera is at most 4096. A distance of zero or less,
     * or hasMultipartCollisions returning false, disables forcing.
     */
    public static boolean shouldForceRender(class_1297 entity, double cameraX, double cameraY, double cameraZ) {
        if (entity instanceof GeoMultipartEntity multipart && multipart.hasMultipartCollisions()) {
            double distance = multipart.getMultipartForcedRenderDistance();

            if (distance <= 0.0D) {
                return false;
            }

            return entity.method_5649(cameraX, cameraY, cameraZ) <= distance * distance;
        }

        return false;
    }

    public static boolean shouldHideRootDebugHitbox(class_1297 entity) {
        return entity instanceof GeoMultipartEntity multipart && !multipart.shouldRenderRootDebugHitbox();
    }

    /**
     * Returns vanillaBox unchanged unless shouldHideRootDebugHitbox is true; otherwise both
     * corners of the replacement box sit at the coordinates from method_23317, method_23318 and
     * method_23321.
     */
    public static class_238 resolveRootDebugHitbox(class_1297 entity, class_238 vanillaBox) {
        if (!shouldHideRootDebugHitbox(entity)) {
            return vanillaBox;
        }

        // Zero-sized box at the entity position hides the root hitbox
        return new class_238(
                entity.method_23317(), entity.method_23318(), entity.method_23321(),
                entity.method_23317(), entity.method_23318(), entity.method_23321()
        );
    }

    /**
     * Unlike findTargetedEntityHit, this returns the part-level hit and takes its tick delta from
     * partialTick rather than from a caller argument.
     */
    public static Optional<GeoMultipartHitResult> findTargetedPart(class_310 client) {
        class_1297 cameraEntity = client.method_1560();

        if (cameraEntity == null) {
            return Optional.empty();
        }

        return GeoMultipartRaycastHelper.findMultipartPartHit(client, cameraEntity, partialTick(client));
    }

    public static Optional<class_3966> findTargetedEntityHit(class_310 client, float tickDelta) {
        class_1297 cameraEntity = client.method_1560();

        if (cameraEntity == null) {
            return Optional.empty();
        }

        return GeoMultipartRaycastHelper.findMultipartHit(client, cameraEntity, tickDelta);
    }

    /**
     * Reads the partial tick from the object returned by method_60646, passing false to
     * method_60637.
     */
    private static float partialTick(class_310 client) {
        return client.method_60646().method_60637(false);
    }
}
