/*
 * Exposes a multipart part's current and previous tracked bone pose and its enclosing box. From
 * these it derives a padded overlap test and the per-axis movement between the two poses.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface GeoMultipartPartState {
    GeoEntityPart<?> part();

    GeoTrackedBonePose pose();

    GeoTrackedBonePose previousPose();

    AABB enclosingBox();

    /**
     * Grows this part's box by the padding on every side, then requires strict overlap on all
     * three axes, so boxes that only touch do not count; a negative padding shrinks the box
     * instead.
     */
    default boolean enclosingBoxIntersects(AABB box, double padding) {
        AABB bounds = this.enclosingBox();
        return bounds.f_82288_ - padding < box.f_82291_
                && bounds.f_82291_ + padding > box.f_82288_
                && bounds.f_82289_ - padding < box.f_82292_
                && bounds.f_82292_ + padding > box.f_82289_
                && bounds.f_82290_ - padding < box.f_82293_
                && bounds.f_82293_ + padding > box.f_82290_;
    }

    /**
     * Movement since the previous pose, for example an x of 5.0 now and 4.5 before gives 0.5.
     */
    default double deltaX() {
        return this.pose().x() - this.previousPose().x();
    }

    default double deltaY() {
        return this.pose().y() - this.previousPose().y();
    }

    default double deltaZ() {
        return this.pose().z() - this.previousPose().z();
    }

    default Vec3 delta() {
        return new Vec3(this.deltaX(), this.deltaY(), this.deltaZ());
    }
}
