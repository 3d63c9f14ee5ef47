package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * World pose of a tracked bone: a position in blocks plus a unit rotation quaternion.
 */
public record GeoTrackedBonePose(double x, double y, double z, float qx, float qy, float qz, float qw) {
    public GeoTrackedBonePose(Vec3 position, Quaternionf rotation) {
        this(position.x, position.y, position.z, rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public static GeoTrackedBonePose atPosition(Vec3 position) {
        return new GeoTrackedBonePose(position.x, position.y, position.z, 0.0F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Pose of a bone from its model matrix; the pivot is in model pixels (1/16 block).
     */
    public static GeoTrackedBonePose fromMatrix(Matrix4f matrix, float pivotX, float pivotY, float pivotZ) {
        // The pivot is converted from pixels to blocks before the matrix moves it; for example, a
        // pivot of (8, 24, 0) becomes (0.5, 1.5, 0).
        Vector3f position = matrix.transformPosition(pivotX / 16.0F, pivotY / 16.0F, pivotZ / 16.0F, new Vector3f());
        // The scale is taken out of the rotation, and the result is normalized again so the stored
        // quaternion is unit length.
        Quaternionf rotation = matrix.getNormalizedRotation(new Quaternionf()).normalize();
        return new GeoTrackedBonePose(position.x, position.y, position.z, rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Quaternionf rotation() {
        return new Quaternionf(qx, qy, qz, qw);
    }

    /**
     * The same rotation at a point offset in this pose's rotated frame.
     */
    public GeoTrackedBonePose withLocalOffset(double offsetX, double offsetY, double offsetZ) {
        // The quaternion is normalized before rotating the offset, so a stored rotation that is
        // slightly off unit length does not stretch the offset.
        Vector3d offset = new Quaterniond(qx, qy, qz, qw).normalize().transform(offsetX, offsetY, offsetZ, new Vector3d());
        return new GeoTrackedBonePose(x + offset.x, y + offset.y, z + offset.z, qx, qy, qz, qw);
    }

    public double squaredDistanceTo(GeoTrackedBonePose other) {
        double dx = other.x - x;
        double dy = other.y - y;
        double dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Absolute dot product of the two rotations: 1 when they are the same, 0 when half a turn apart.
     */
    public float rotationDot(GeoTrackedBonePose other) {
        // The absolute value is taken because q and -q describe the same rotation; without it,
        // equal rotations could score -1.
        return Math.abs(qx * other.qx + qy * other.qy + qz * other.qz + qw * other.qw);
    }
}
