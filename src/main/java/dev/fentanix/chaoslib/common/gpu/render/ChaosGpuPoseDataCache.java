package dev.fentanix.chaoslib.common.gpu.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.util.RenderUtils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** CPU-side bone matrices of a model's current pose, laid out the way the GPU skinning shaders read them. */
@ClientOnly
public final class ChaosGpuPoseDataCache {
    private static final int FLOATS_PER_MATRIX = 16;

    private ChaosGpuPoseDataCache() {
    }

    /**
     * Returns one column-major 4x4 matrix per bone of {@code mesh}, in bone index order: the bone's transform in model
     * space (block units), composed from the root bones down with {@link RenderUtils#prepMatrixForBone} for the pose
     * currently set on the model's bones. A bone of the mesh that the model does not have gets the identity.
     */
    public static float[] createBonePoseData(BakedGeoModel model, ChaosGpuGeoMesh mesh) {
        List<GeoBone> indexedBones = mesh.getIndexedBones();
        // Identity keys: bones match only as the exact objects the mesh indexed.
        Map<GeoBone, Integer> boneSlots = new IdentityHashMap<>(indexedBones.size() * 2);
        for (int i = 0; i < indexedBones.size(); i++) {
            boneSlots.put(indexedBones.get(i), i);
        }
        float[] data = new float[indexedBones.size() * FLOATS_PER_MATRIX];
        // Indices 0, 5, 10 and 15 are the diagonal of a column-major 4x4 matrix. Each slot starts
        // as the identity, so a bone the walk never reaches still has a valid matrix.
        for (int i = 0; i < indexedBones.size(); i++) {
            data[i * FLOATS_PER_MATRIX] = 1.0F;
            data[i * FLOATS_PER_MATRIX + 5] = 1.0F;
            data[i * FLOATS_PER_MATRIX + 10] = 1.0F;
            data[i * FLOATS_PER_MATRIX + 15] = 1.0F;
        }
        PoseStack poseStack = new PoseStack();
        // Walks this model's own bone objects; bones of a mesh built from another model instance
        // match none of them and keep the identity.
        for (GeoBone root : model.topLevelBones()) {
            writeBone(root, poseStack, boneSlots, data);
        }
        return data;
    }

    private static void writeBone(GeoBone bone, PoseStack poseStack, Map<GeoBone, Integer> boneSlots, float[] data) {
        // The push and pop around each bone make siblings start from their parent's matrix and not
        // from each other's.
        poseStack.pushPose();
        RenderUtils.prepMatrixForBone(poseStack, bone);
        Integer slot = boneSlots.get(bone);
        if (slot != null) {
            // JOML writes the 16 floats column-major, starting at slot * 16.
            poseStack.last().pose().get(data, slot * FLOATS_PER_MATRIX);
        }
        for (GeoBone child : bone.getChildBones()) {
            writeBone(child, poseStack, boneSlots, data);
        }
        poseStack.popPose();
    }
}
