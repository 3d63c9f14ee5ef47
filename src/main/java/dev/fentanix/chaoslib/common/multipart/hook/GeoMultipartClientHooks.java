/*
 * Static entry points that connect the client's crosshair targeting, attack cooldown, render
 * culling and root debug hitbox to multipart entities. Pick updates and targeted-entity lookups
 * ask the raycast helper for a hit from the camera entity. The attack hint also looks up the aimed
 * part and can write the client's attack cooldown through the accessor cast. The render and
 * debug-box methods only read state from the entity and return a result, and each is a no-op for
 * non-multipart entities.
 */
package dev.fentanix.chaoslib.common.multipart.hook;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartRaycastHelper;
import dev.fentanix.chaoslib.common.mixin.multipart.client.MinecraftClientAccessor;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitResult;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

@ClientOnly
public final class GeoMultipartClientHooks {

    private GeoMultipartClientHooks() {}

    /**
     * With no camera entity there is no ray origin, so the pick is left as it is. When the helper
     * finds a multipart hit, both hitResult and crosshairPickEntity are overwritten so they name
     * the same entity. When it finds nothing, the existing vanilla pick stays.
     */
    public static void updatePickTarget(Minecraft client, float tickDelta) {
        Entity cameraEntity = client.getCameraEntity();
        if (cameraEntity == null) {
            return;
        }

        GeoMultipartRaycastHelper.findMultipartHit(client, cameraEntity, tickDelta).ifPresent(hitResult -> {
            client.hitResult = hitResult;
            client.crosshairPickEntity = hitResult.getEntity();
        });
    }

    /**
     * Acts only when a part is aimed at and its owner is a GeoMultipartEntity. The cooldown is
     * written only when gameMode exists and reports miss time; otherwise nothing changes.
     */
    public static void sendAttackHint(Minecraft client) {
        findTargetedPart(client).ifPresent(hit -> {
            Entity owner = hit.part().getOwner();
            if (!(owner instanceof GeoMultipartEntity)) {
                return;
            }

            if (client.gameMode != null && client.gameMode.hasMissTime()) {
                ((MinecraftClientAccessor) client).setAttackCooldown(10);
            }
        });
    }

    /**
     * The method body is empty, so calls to it have no effect.
     */
    @Deprecated
    public static void sendUseHint(Minecraft client) {}

    /**
     * Forces rendering only for multipart entities with multipart collisions enabled and a
     * positive forced distance. Squared values are compared, so no square root is needed: a
     * distance of 64 gives a limit of 4096, and a camera 60 blocks away gives 3600, which returns
     * true. A distance of zero or less turns the feature off.
     */
    public static boolean shouldForceRender(Entity entity, double cameraX, double cameraY, double cameraZ) {
        if (!(entity instanceof GeoMultipartEntity multipart) || !multipart.hasMultipartCollisions()) {
            return false;
        }
        double distance = multipart.getMultipartForcedRenderDistance();
        if (distance <= 0.0) {
            return false;
        }
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= distance * distance;
    }

    public static boolean shouldHideRootDebugHitbox(Entity entity) {
        return entity instanceof GeoMultipartEntity multipart && !multipart.shouldRenderRootDebugHitbox();
    }

    /**
     * When the box should be hidden, it becomes a zero-size box at the entity's position instead
     * of being dropped, so the caller still gets a non-null box.
     */
    public static AABB resolveRootDebugHitbox(Entity entity, AABB vanillaBox) {
        if (!shouldHideRootDebugHitbox(entity)) {
            return vanillaBox;
        }
        return new AABB(entity.getX(), entity.getY(), entity.getZ(), entity.getX(), entity.getY(), entity.getZ());
    }

    /**
     * Unlike findTargetedEntityHit, the partial tick is read from the client timer here, because
     * the caller does not pass one.
     */
    public static Optional<GeoMultipartHitResult> findTargetedPart(Minecraft client) {
        Entity cameraEntity = client.getCameraEntity();
        if (cameraEntity == null) {
            return Optional.empty();
        }
        return GeoMultipartRaycastHelper.findMultipartPartHit(client, cameraEntity, partialTick(client));
    }

    public static Optional<EntityHitResult> findTargetedEntityHit(Minecraft client, float tickDelta) {
        Entity cameraEntity = client.getCameraEntity();
        if (cameraEntity == null) {
            return Optional.empty();
        }
        return GeoMultipartRaycastHelper.findMultipartHit(client, cameraEntity, tickDelta);
    }

    @SuppressWarnings("deprecation")
    private static float partialTick(Minecraft client) {
        return client.getTimer().getGameTimeDeltaPartialTick(false);
    }
}
