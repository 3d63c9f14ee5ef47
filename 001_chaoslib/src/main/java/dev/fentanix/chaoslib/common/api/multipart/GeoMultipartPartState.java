/*
 * Exposes one part's current and previous tracked bone poses plus an enclosing box, and derives
 * box overlap tests and pose-to-pose movement from them.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Pose and enclosing-box state for one multipart part.
 */
public interface GeoMultipartPartState {
    GeoEntityPart<?> part();

    GeoTrackedBonePose pose();

    GeoTrackedBonePose previousPose();

    class_238 enclosingBox();

    /**
     * Each axis compares opposite bounds against the enclosing box grown by margin on both sides;
     * all three overlaps must be strict, so boxes that merely touch return false.
     */
    default boolean enclosingBoxIntersects(class_238 box, double margin) {
        final class_238 enclosingBox = enclosingBox();
        return enclosingBox.field_1323 - margin < box.field_1320
                && enclosingBox.field_1320 + margin > box.field_1323
                && enclosingBox.field_1322 - margin < box.field_1325
                && enclosingBox.field_1325 + margin > box.field_1322
                && enclosingBox.field_1321 - margin < box.field_1324
                && enclosingBox.field_1324 + margin > box.field_1321;
    }

    /**
     * Current minus previous pose, so an x of 5.0 now and 4.5 before gives 0.5.
     */
    default double deltaX() {
        return pose().x() - previousPose().x();
    }

    default double deltaY() {
        return pose().y() - previousPose().y();
    }

    default double deltaZ() {
        return pose().z() - previousPose().z();
    }

    default class_243 delta() {
        return new class_243(deltaX(), deltaY(), deltaZ());
    }
}
