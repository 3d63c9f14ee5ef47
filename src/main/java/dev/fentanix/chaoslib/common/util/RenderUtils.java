package dev.fentanix.chaoslib.common.util;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoCube;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * Pose stack helpers for {@link GeoBone}s and {@link GeoCube}s. Each one changes the top entry of the stack: the pose
 * matrix and, the way {@code PoseStack.mulPose} and {@code PoseStack.scale} do, its normal matrix. Pivots and bone
 * offsets are in pixels (1/16 of a block); rotations are in radians.
 */
@ClientOnly
public final class RenderUtils {
    /**
     * One pixel in blocks. Pivots and offsets are multiplied by it: 8 pixels give 0.5 blocks.
     */
    private static final float PIXEL = 1.0F / 16.0F;

    private RenderUtils() {
    }

    /**
     * Applies the bone's current pose: its offset, then its rotation (Z, Y, then X) and scale about its pivot.
     */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        PoseStack.Pose last = poseStack.last();
        Matrix4f pose = last.pose();
        float pivotX = bone.getPivotX() * PIXEL;
        float pivotY = bone.getPivotY() * PIXEL;
        float pivotZ = bone.getPivotZ() * PIXEL;
        // Only the X offset is negated; Y and Z apply as given.
        pose.translate(-bone.getPosX() * PIXEL, bone.getPosY() * PIXEL, bone.getPosZ() * PIXEL);
        // Rotation and scale happen between this move to the pivot and the move back below, so
        // both act about the pivot.
        pose.translate(pivotX, pivotY, pivotZ);
        // The arguments go in X, Y, Z order, but rotateZyx applies Z first.
        rotateZyx(pose, last.normal(), bone.getRotX(), bone.getRotY(), bone.getRotZ());
        scale(pose, last.normal(), bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        pose.translate(-pivotX, -pivotY, -pivotZ);
    }

    /** Moves the origin to the cube's pivot. */
    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vector3fc pivot = cube.pivot();
        poseStack.last().pose().translate(pivot.x() * PIXEL, pivot.y() * PIXEL, pivot.z() * PIXEL);
    }

    /** Rotates by the cube's rotation: Z, then Y, then X. */
    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        Vector3fc rotation = cube.rotation();
        PoseStack.Pose last = poseStack.last();
        rotateZyx(last.pose(), last.normal(), rotation.x(), rotation.y(), rotation.z());
    }

    /** Undoes {@link #translateToPivotPoint}. */
    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vector3fc pivot = cube.pivot();
        poseStack.last().pose().translate(-pivot.x() * PIXEL, -pivot.y() * PIXEL, -pivot.z() * PIXEL);
    }

    private static void rotateZyx(Matrix4f pose, Matrix3f normal, float x, float y, float z) {
        // A zero angle is skipped; this saves matrix work and gives the same result.
        if (z != 0.0F) {
            pose.rotateZ(z);
            normal.rotateZ(z);
        }
        if (y != 0.0F) {
            pose.rotateY(y);
            normal.rotateY(y);
        }
        if (x != 0.0F) {
            pose.rotateX(x);
            normal.rotateX(x);
        }
    }

    /**
     * Scales the pose; the normal matrix takes the inverse scale (normals stay perpendicular to the surfaces) or, for a
     * uniform scale, only its sign. A zero factor leaves that normal axis alone: the geometry is flattened anyway.
     */
    private static void scale(Matrix4f pose, Matrix3f normal, float x, float y, float z) {
        // An identity scale changes neither the pose nor the normal matrix.
        if (x == 1.0F && y == 1.0F && z == 1.0F) {
            return;
        }
        pose.scale(x, y, z);
        // A uniform scale keeps normals perpendicular, so only negative factors matter: (2, 2, 2)
        // leaves the normal matrix alone, and (-1, -1, -1) flips it.
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0.0F || y < 0.0F || z < 0.0F) {
                normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
            }
        } else {
            // Non-uniform example: (2, 1, 1) scales the normals by (0.5, 1, 1).
            normal.scale(inverse(x), inverse(y), inverse(z));
        }
    }

    private static float inverse(float value) {
        // Zero maps to 1 rather than infinity.
        return value == 0.0F ? 1.0F : 1.0F / value;
    }
}
