/*
 * Decides whether a one-block cell at integer coordinates is occupied by a navigation-blocking
 * part of any multipart entity in the mob's world. It returns early when the manager store
 * snapshot is empty or the world has no multipart entities. It then filters by each entity's
 * broad-phase box, each part state's enclosing box and blocksMultipartNavigation, and runs the
 * exact intersectsAabb test against the cell last.
 */
package dev.fentanix.chaoslib.common.multipart.hook;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartManagerStore;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_238;
import net.minecraft.class_243;

public final class GeoMultipartNavigationHooks {
    /**
     * Half-size of one block cell, so the exact test spans center plus or minus 0.5 on each axis.
     */
    private static final class_243 CELL_HALF_EXTENTS = new class_243(0.5D, 0.5D, 0.5D);

    private GeoMultipartNavigationHooks() {
    }

    public static boolean isPathBlocked(class_1308 mob, int x, int y, int z) {
        // A null mob is never blocked. The global store is checked first so the per-world lookup
        // is skipped when no multipart entities are tracked.
        if (mob == null || GeoMultipartManagerStore.snapshotEntities().isEmpty()) {
            return false;
        }

        List<GeoMultipartEntity> worldEntities = GeoMultipartServerHitHelper.multipartEntitiesIn(mob.method_37908());

        if (worldEntities.isEmpty()) {
            return false;
        }

        // For x=2, y=64, z=-3 the cell spans 2..3, 64..65 and -3..-2, and its center is (2.5,
        // 64.5, -2.5).
        class_238 cell = new class_238(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
        class_243 center = cell.method_1005();

        for (GeoMultipartEntity multipart : worldEntities) {
            if (!multipart.getMultipartBroadPhaseBoundingBox().method_994(cell)) {
                continue;
            }

            for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
                // The enclosing-box test with margin 0.0 is the coarse filter; the part's exact
                // shape is tested only when that box touches the cell and the entity marks this
                // part as blocking.
                if (!state.enclosingBoxIntersects(cell, 0.0D) || !multipart.blocksMultipartNavigation(state.part())) {
                    continue;
                }

                if (state.part().intersectsAabb(state.pose(), center, CELL_HALF_EXTENTS.field_1352, CELL_HALF_EXTENTS.field_1351, CELL_HALF_EXTENTS.field_1350)) {
                    return true;
                }
            }
        }

        return false;
    }
}
