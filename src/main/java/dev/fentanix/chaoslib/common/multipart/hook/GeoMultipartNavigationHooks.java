/*
 * Reports whether a block cell on a mob's path is filled by a part of some multipart entity in the
 * mob's level, checking from the cheapest test to the exact part test.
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
     * Half of a unit block on each axis, so these extents around the cell center describe exactly
     * the tested cell.
     */
    private static final Vec3 CELL_HALF_EXTENTS = new Vec3(0.5, 0.5, 0.5);

    private GeoMultipartNavigationHooks() {}

    /**
     * Returns false early when no multipart entities are stored at all, or none are in this level.
     * For example, x=3, y=64, z=-2 gives the cell (3,64,-2) to (4,65,-1) with center
     * (3.5,64.5,-1.5).
     */
    public static boolean isPathBlocked(Mob mob, int x, int y, int z) {
        if (mob == null || GeoMultipartManagerStore.snapshotEntities().isEmpty()) {
            return false;
        }
        List<GeoMultipartEntity> worldEntities = GeoMultipartServerHitHelper.multipartEntitiesIn(mob.level());
        if (worldEntities.isEmpty()) {
            return false;
        }

        AABB cell = new AABB(x, y, z, x + 1, y + 1, z + 1);
        Vec3 center = cell.getCenter();
        for (GeoMultipartEntity multipart : worldEntities) {
            // Skips the mob itself, so its own parts never block its own path. Entities whose
            // broad-phase box misses the cell are skipped before any per-part work.
            if (multipart == mob || !multipart.getMultipartBroadPhaseBoundingBox().intersects(cell)) {
                continue;
            }
            for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
                // A part is tested exactly only if its enclosing box touches the cell with no
                // margin and the owner says the part blocks navigation.
                if (!state.enclosingBoxIntersects(cell, 0.0)
                        || !multipart.blocksMultipartNavigation(state.part())) {
                    continue;
                }
                if (state.part().intersectsAabb(state.pose(), center,
                        CELL_HALF_EXTENTS.x, CELL_HALF_EXTENTS.y, CELL_HALF_EXTENTS.z)) {
                    return true;
                }
            }
        }
        return false;
    }
}
