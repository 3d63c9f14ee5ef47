/*
 * Wraps a part manager so pose providers can set tracked bone poses by name without holding the
 * manager itself. Each single-bone setter ends in the manager's setPartPose; position-only calls
 * build a pose with atPosition. setPoses instead passes a whole name-to-pose map to
 * applyTrackedBonePoses in one call. getOwner reads the owner back from the same manager.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartPartManager;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class GeoMultipartPositionWriter<T extends Entity & GeoMultipartEntity> {
    private final GeoMultipartPartManager<T> manager;

    public GeoMultipartPositionWriter(GeoMultipartPartManager<T> manager) {
        this.manager = manager;
    }

    public void set(String trackedBoneName, Vec3 worldPosition) {
        this.manager.setPartPose(trackedBoneName, GeoTrackedBonePose.atPosition(worldPosition));
    }

    public void set(String trackedBoneName, double x, double y, double z) {
        this.set(trackedBoneName, new Vec3(x, y, z));
    }

    /**
     * The manager turns the forward, side and up offsets into a position relative to the owner.
     * The rotation turns about Y by the negated body yaw, so a yaw of 90 degrees gives a turn of
     * -90 degrees.
     */
    public void setYawOffset(String trackedBoneName, double forward, double side, double up) {
        Vec3 position = this.manager.resolveYawOffset(forward, side, up);
        // Part faces the same way as the owner's body
        Quaternionf rotation = new Quaternionf().rotateY((float)Math.toRadians(-this.manager.getOwnerBodyYaw()));
        this.setPose(trackedBoneName, new GeoTrackedBonePose(position, rotation));
    }

    public void setPose(String trackedBoneName, GeoTrackedBonePose pose) {
        this.manager.setPartPose(trackedBoneName, pose);
    }

    public void setPose(String trackedBoneName, Vec3 position, Quaternionf rotation) {
        this.setPose(trackedBoneName, new GeoTrackedBonePose(position, rotation));
    }

    public void setPoses(Map<String, GeoTrackedBonePose> poses) {
        this.manager.applyTrackedBonePoses(poses);
    }

    public T getOwner() {
        return this.manager.getOwner();
    }
}
