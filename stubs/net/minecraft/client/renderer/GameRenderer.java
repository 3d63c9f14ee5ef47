// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; it renders nothing. Picking finds the
// block or pickable entity under the crosshair; ChaosLib's mixin is applied as it would be: then parts may take it.
package net.minecraft.client.renderer;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GameRenderer {
    final Minecraft minecraft;
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The face of {@code cube} that {@code hit} lies on. */
    private static Direction face(AABB cube, Vec3 hit) {
        if (hit.x <= cube.minX + 1.0E-7) return Direction.WEST;
        if (hit.x >= cube.maxX - 1.0E-7) return Direction.EAST;
        if (hit.y <= cube.minY + 1.0E-7) return Direction.DOWN;
        if (hit.y >= cube.maxY - 1.0E-7) return Direction.UP;
        return hit.z <= cube.minZ + 1.0E-7 ? Direction.NORTH : Direction.SOUTH;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** Sets the client's crosshair target from the camera's eye ray. */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null) return;
        double range = camera instanceof Player player ? player.entityInteractionRange() : 3.0;
        Vec3 eye = camera.getEyePosition();
        Vec3 end = eye.add(camera.getLookAngle().scale(range));
        // A miss always faces UP in this stub, whereas the game's block clip gives the side
        // nearest the ray's reverse direction.
        minecraft.hitResult = BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
        minecraft.crosshairPickEntity = null;
        double nearest = range * range;
        // Blocks are hit by their collision shapes and within the entity range here; the game
        // clips outline shapes within the block interaction range.
        for (VoxelShape shape : minecraft.level.getBlockCollisions(camera, new AABB(eye, end))) {
            for (AABB cube : shape.toAabbs()) {
                Optional<Vec3> hit = cube.clip(eye, end);
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                    nearest = eye.distanceToSqr(hit.get());
                    minecraft.hitResult = new BlockHitResult(hit.get(), face(cube, hit.get()), BlockPos.containing(cube.minX, cube.minY, cube.minZ), false);
                }
            }
        }
        for (Entity entity : minecraft.level.getEntities(camera, new AABB(eye, end).inflate(1.0), Entity::isPickable)) {
            Optional<Vec3> hit = entity.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                nearest = eye.distanceToSqr(hit.get());
                minecraft.hitResult = new EntityHitResult(entity, hit.get());
                minecraft.crosshairPickEntity = entity;
            }
        }
        GeoMultipartClientHooks.updatePickTarget(minecraft, partialTick);
    }
}
