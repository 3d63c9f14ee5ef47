/*
 * Merges multipart part shapes into a vanilla collision shape list. For each multipart entity that
 * the hit helper finds in the world and accepts as a candidate for the entity and search box,
 * every part state from GeoMultipartCollisionView adds one GeoOrientedVoxelShape, but only if its
 * enclosing box meets the box and its part allows collision.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Adds oriented collision shapes for multipart bones to vanilla collision queries.
 */
public final class GeoMultipartCollisionShapes {
    private GeoMultipartCollisionShapes() {
    }

    public static List<VoxelShape> appendCollisionShapes(
            CollisionGetter world,
            Entity entity,
            AABB searchBox,
            List<VoxelShape> vanillaShapes) {
        List<GeoMultipartEntity> worldEntities =
                GeoMultipartServerHitHelper.multipartEntitiesIn(world);
        // With no multipart entities the caller's list is returned unchanged, without copying.
        if (worldEntities.isEmpty()) {
            return vanillaShapes;
        }

        // The copy is made lazily, so the input list is never modified and is itself returned when
        // no part matches.
        ArrayList<VoxelShape> shapes = null;
        for (GeoMultipartEntity multipart : worldEntities) {
            if (!GeoMultipartServerHitHelper.isMultipartCandidate(world, entity, multipart, searchBox)) {
                continue;
            }
            for (GeoMultipartPartState state :
                    GeoMultipartCollisionView.statesOf(multipart)) {
                // The box test, with zero margin, runs before the per-part collision check.
                if (!state.enclosingBoxIntersects(searchBox, 0.0)
                        || !state.part().canCollideWith(entity)) {
                    continue;
                }
                if (shapes == null) {
                    // Leaves room for four extra shapes up front; if more are added, the list
                    // simply grows.
                    shapes = new ArrayList<>(vanillaShapes.size() + 4);
                    shapes.addAll(vanillaShapes);
                }
                shapes.add(new GeoOrientedVoxelShape(state));
            }
        }
        return shapes == null ? vanillaShapes : shapes;
    }
}
