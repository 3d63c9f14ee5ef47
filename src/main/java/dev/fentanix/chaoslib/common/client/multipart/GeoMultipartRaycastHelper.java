package dev.fentanix.chaoslib.common.client.multipart;

import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitResult;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the multipart part under the crosshair: the camera's eye ray, up to the player's interaction range and short
 * of the block the crosshair is on, against the parts that the TARGETING rule lets the camera entity target.
 */
@ClientOnly
public final class GeoMultipartRaycastHelper {
    private GeoMultipartRaycastHelper() {
    }

    public static Optional<GeoMultipartHitResult> findMultipartPartHit(Minecraft client, Entity camera, float partialTick) {
        // Cameras that are not players use a fixed 3 block range.
        double range = camera instanceof Player player ? player.entityInteractionRange() : 3.0;
        Vec3 eye = camera.getEyePosition();
        double maxDistanceSquared = range * range;
        if (client.hitResult != null && client.hitResult.getType() == HitResult.Type.BLOCK) {
            // Capped at the block under the crosshair, so parts behind it are not picked.
            maxDistanceSquared = Math.min(maxDistanceSquared, eye.distanceToSqr(client.hitResult.getLocation()));
        }
        Vec3 end = eye.add(camera.getLookAngle().scale(range));
        // The box spans the ray with 1 block of margin so entities beside the segment are still
        // tested.
        return GeoMultipartServerHitHelper.findWorldHit(camera.level(), camera, eye, end, new AABB(eye, end).inflate(1.0),
                entity -> true, maxDistanceSquared, 0.0F, Vec3.ZERO, part -> part.canBeTargetedBy(camera));
    }

    public static Optional<EntityHitResult> findMultipartHit(Minecraft client, Entity camera, float partialTick) {
        // The vanilla result names the owning entity, not the part.
        return findMultipartPartHit(client, camera, partialTick).map(hit -> new EntityHitResult(hit.part().getOwner(), hit.hitPos()));
    }
}
