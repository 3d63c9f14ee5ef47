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

/**
 * Client-only hook targets for vanilla input and rendering flows. Kept apart
 * from {@link GeoMultipartEntityHooks}, which holds the common hooks.
 */
@ClientOnly
public final class GeoMultipartClientHooks {
    private GeoMultipartClientHooks() {
    }

    /**
     * Replaces the client's crosshair target with a multipart hit, if one is
     * found.
     */
    public static void updatePickTarget(Minecraft client, float tickDelta) {
        // Without a camera entity there is no ray origin, so the existing crosshair target is left
        // as it is.
        Entity camera = client.m_91288_();
        if (camera == null) {
            return;
        }

        // Both target fields are set from the same hit so they always agree; when no multipart hit
        // is found neither field is touched.
        GeoMultipartRaycastHelper.findMultipartHit(client, camera, tickDelta)
                .ifPresent(hit -> {
                    client.f_91077_ = hit;
                    client.f_91076_ = hit.m_82443_();
                });
    }

    /**
     * Sets the client attack cooldown when the crosshair targets a part of a
     * multipart entity.
     */
    public static void sendAttackHint(Minecraft client) {
        findTargetedPart(client).ifPresent(hit -> {
            Entity owner = hit.part().getOwner();
            if (!(owner instanceof GeoMultipartEntity)) {
                return;
            }
            // The cooldown of 10 is set only when f_91072_ exists and m_105289_ returns true;
            // parts whose owner is not a GeoMultipartEntity never change it.
            if (client.f_91072_ != null && client.f_91072_.m_105289_()) {
                ((MinecraftClientAccessor) client).setAttackCooldown(10);
            }
        });
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public static void sendUseHint(Minecraft client) {
    }

    /**
     * Reports whether a multipart entity with collisions should be rendered
     * because the camera is within its forced render distance.
     */
    public static boolean shouldForceRender(Entity entity, double cameraX, double cameraY, double cameraZ) {
        if (!(entity instanceof GeoMultipartEntity multipart) || !multipart.hasMultipartCollisions()) {
            return false;
        }

        double range = multipart.getMultipartForcedRenderDistance();
        // A zero or negative distance turns forced rendering off entirely.
        if (range <= 0.0) {
            return false;
        }
        // The right side is the squared range, so a range of 64 accepts values up to 4096.
        return entity.m_20275_(cameraX, cameraY, cameraZ) <= range * range;
    }

    /**
     * Whether the entity's vanilla root debug hitbox should be hidden because
     * the multipart entity does not want it rendered.
     */
    public static boolean shouldHideRootDebugHitbox(Entity entity) {
        return entity instanceof GeoMultipartEntity multipart
                && !multipart.shouldRenderRootDebugHitbox();
    }

    /**
     * Returns a zero-size box at the entity's position when its root debug
     * hitbox is hidden, otherwise the vanilla box unchanged.
     */
    public static AABB resolveRootDebugHitbox(Entity entity, AABB vanillaBox) {
        if (!shouldHideRootDebugHitbox(entity)) {
            return vanillaBox;
        }
        // Min and max corners are the same point, giving a box with zero extent on every axis.
        return new AABB(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    /**
     * The multipart part currently under the player's crosshair, or empty if
     * nothing is targeted.
     */
    public static Optional<GeoMultipartHitResult> findTargetedPart(Minecraft client) {
        Entity camera = client.m_91288_();
        if (camera == null) {
            return Optional.empty();
        }

        // Takes the partial tick from the client itself, unlike findTargetedEntityHit, which uses
        // the caller's value.
        return GeoMultipartRaycastHelper.findMultipartPartHit(client, camera, partialTick(client));
    }

    /**
     * The multipart entity hit along the player's crosshair, if any.
     */
    public static Optional<EntityHitResult> findTargetedEntityHit(Minecraft client, float tickDelta) {
        Entity camera = client.m_91288_();
        if (camera == null) {
            return Optional.empty();
        }

        return GeoMultipartRaycastHelper.findMultipartHit(client, camera, tickDelta);
    }

    private static float partialTick(Minecraft client) {
        return client.m_91296_();
    }
}
