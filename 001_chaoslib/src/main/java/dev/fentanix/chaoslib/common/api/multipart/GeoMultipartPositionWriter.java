/*
 * Handed to pose providers as their write path into a part manager: each setter builds or forwards
 * a GeoTrackedBonePose and passes it to the manager under a tracked bone name, while getOwner
 * returns the manager's entity.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartPartManager;

import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.joml.Quaternionf;

/**
 * Small surface exposed to part-pose providers for writing tracked bone poses.
 */
public final class GeoMultipartPositionWriter<T extends class_1297 & GeoMultipartEntity> {
    private final GeoMultipartPartManager<T> manager;

    public GeoMultipartPositionWriter(GeoMultipartPartManager<T> manager) {
        this.manager = manager;
    }

    public void set(String trackedBoneName, class_243 position) {
        manager.setPartPose(trackedBoneName, GeoTrackedBonePose.atPosition(position));
    }

    public void set(String trackedBoneName, double x, double y, double z) {
        set(trackedBoneName, new class_243(x, y, z));
    }

    /**
     * Position comes from the manager's resolveYawOffset, and the rotation turns about Y by the
     * negated owner body yaw in degrees, so a yaw of 90 gives rotateY of about -1.5708 radians.
     */
    public void setYawOffset(String trackedBoneName, double x, double y, double z) {
        class_243 position = manager.resolveYawOffset(x, y, z);
        Quaternionf rotation = new Quaternionf().rotateY((float) Math.toRadians(-manager.getOwnerBodyYaw()));
        setPose(trackedBoneName, new GeoTrackedBonePose(position, rotation));
    }

    public void setPose(String trackedBoneName, GeoTrackedBonePose pose) {
        manager.setPartPose(trackedBoneName, pose);
    }

    public void setPose(String trackedBoneName, class_243 position, Quaternionf rotation) {
        setPose(trackedBoneName, new GeoTrackedBonePose(position, rotation));
    }

    /**
     * Batch form that goes to applyTrackedBonePoses rather than making one setPartPose call per
     * entry.
     */
    public void setPoses(Map<String, GeoTrackedBonePose> poses) {
        manager.applyTrackedBonePoses(poses);
    }

    public T getOwner() {
        return manager.getOwner();
    }
}
