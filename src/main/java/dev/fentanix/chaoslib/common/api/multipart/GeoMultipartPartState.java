/*
 * Exposes one part's current and previous pose and a world-space enclosing box, and derives a
 * padded overlap test and per-axis motion since the previous pose from them, so implementers
 * supply only the four accessors.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Collision-safe read view for one runtime GeckoLib bone.
 */
public interface GeoMultipartPartState {
    GeoEntityPart<?> part();

    GeoTrackedBonePose pose();

    GeoTrackedBonePose previousPose();

    AABB enclosingBox();

    default boolean enclosingBoxIntersects(AABB box, double padding) {
        AABB enclosing = enclosingBox();
        // Strict comparisons mean boxes that only touch do not count as overlapping; padding grows
        // the enclosing box on every side, and a negative value shrinks it.
        return enclosing.minX - padding < box.maxX && enclosing.maxX + padding > box.minX
                && enclosing.minY - padding < box.maxY && enclosing.maxY + padding > box.minY
                && enclosing.minZ - padding < box.maxZ && enclosing.maxZ + padding > box.minZ;
    }

    default double deltaX() {
        return pose().x() - previousPose().x();
    }

    default double deltaY() {
        return pose().y() - previousPose().y();
    }

    default double deltaZ() {
        return pose().z() - previousPose().z();
    }

    default Vec3 delta() {
        return new Vec3(deltaX(), deltaY(), deltaZ());
    }
}
