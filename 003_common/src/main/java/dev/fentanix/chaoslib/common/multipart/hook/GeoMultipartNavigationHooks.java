/*
 * Answers path-finding queries about whether a multipart entity's parts occupy a single block
 * cell. The check narrows in stages: a cheap check that the manager store holds any entities, then
 * each multipart entity in the mob's level by its broad-phase box, then each part by its enclosing
 * box, and only then the exact part shape test at the part's current pose.
 */
package dev.fentanix.chaoslib.common.multipart.hook;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartManagerStore;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GeoMultipartNavigationHooks {
    /**
     * Half-size of a one-block cell on each axis, so the exact part test checks the same unit cube
     * that the cell box spans.
     */
    private static final Vec3 CELL_HALF_EXTENTS = new Vec3(0.5, 0.5, 0.5);

    private GeoMultipartNavigationHooks() {
    }

    /**
     * Reports whether a navigation-blocking part of any multipart entity in the
     * mob's level occupies the grid cell at {@code (x, y, z)}.
     */
    public static boolean isPathBlocked(Mob mob, int x, int y, int z) {
        // A null mob, or a store with no entities at all, counts as unblocked without looking up
        // the level's entities.
        if (mob == null || GeoMultipartManagerStore.snapshotEntities().isEmpty()) {
            return false;
        }

        List<GeoMultipartEntity> entities = GeoMultipartServerHitHelper.multipartEntitiesIn(mob.m_9236_());
        if (entities.isEmpty()) {
            return false;
        }

        // The cell runs from the integer corner to one block further on each axis; for example (3,
        // 64, -2) covers x 3 to 4, y 64 to 65 and z -2 to -1.
        AABB cell = new AABB(x, y, z, x + 1, y + 1, z + 1);
        Vec3 center = cell.m_82399_();
        for (GeoMultipartEntity entity : entities) {
            if (!entity.getMultipartBroadPhaseBoundingBox().m_82381_(cell)) {
                continue;
            }

            for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(entity)) {
                // Zero inflation, so only parts whose enclosing box touches the cell itself go on
                // to the exact test.
                if (!state.enclosingBoxIntersects(cell, 0.0)) {
                    continue;
                }
                // Both conditions must hold: the entity decides per part whether it blocks
                // navigation, and the part's shape at its pose must overlap the cell box; the
                // first match ends the whole search.
                if (entity.blocksMultipartNavigation(state.part())
                        && state.part().intersectsAabb(
                        state.pose(),
                        center,
                        CELL_HALF_EXTENTS.f_82479_,
                        CELL_HALF_EXTENTS.f_82480_,
                        CELL_HALF_EXTENTS.f_82481_)) {
                    return true;
                }
            }
        }
        return false;
    }
}
