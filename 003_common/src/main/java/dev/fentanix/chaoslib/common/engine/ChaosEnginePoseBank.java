/*
 * Packs bone matrices for GeoBone meshes into one GPU storage buffer, where positions are counted
 * in whole matrices rather than bytes. bake fills a run of bucketCount × boneCount matrices
 * sampled across an animation clip, and caches the run's first index by mesh, clip name and bucket
 * count. acquireTransientSlot hands out a run of one pose's bone matrices. writeTransientPose
 * overwrites that run, and releaseTransientSlot returns it to a pool keyed by bone count. New runs
 * are only appended at usedMatrices after ensureCapacity has grown the buffer, and close deletes
 * the buffer and forgets every index handed out.
 */
package dev.fentanix.chaoslib.common.engine;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.util.RenderUtils;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

@ClientOnly
public final class ChaosEnginePoseBank implements AutoCloseable {
    /**
     * One 4×4 float matrix, which is 16 floats or 64 bytes.
     */
    private static final int FLOATS_PER_MATRIX = 16;
    private static final int BYTES_PER_MATRIX = FLOATS_PER_MATRIX * Float.BYTES;

    private final int bufferId;
    /**
     * Both counts are in matrices, and usedMatrices is also the index where the next new run
     * starts.
     */
    private int capacityMatrices;
    private int usedMatrices;
    /**
     * Maps each bake request to the first matrix index of its run.
     */
    private final Map<PoseCacheKey, Integer> bakedPoses = new HashMap<>();
    /**
     * Released transient runs, keyed by bone count, so a run is reused only by a mesh needing
     * exactly that many matrices.
     */
    private final Map<Integer, ArrayDeque<Integer>> freeTransientSlots = new HashMap<>();

    public ChaosEnginePoseBank(int initialMatrixCapacity) {
        // The buffer holds at least 256 matrices, whatever capacity is asked for.
        this.capacityMatrices = Math.max(256, initialMatrixCapacity);
        this.bufferId = ChaosEngineGl.createStorageBuffer(
                capacityMatrices * (long) BYTES_PER_MATRIX,
                ChaosEngineGl.BufferUsage.STATIC);
    }

    public int getBufferId() {
        return bufferId;
    }

    /**
     * Returns the first matrix index of the run, where the matrix for a given bucket and bone sits
     * at base + bucket * boneCount + bone.
     */
    public int bake(
            ChaosGpuGeoMesh mesh,
            BakedGeoModel model,
            @Nullable GeoAnimationData animationData,
            @Nullable String clipName,
            int buckets) {
        PoseCacheKey cacheKey = new PoseCacheKey(mesh, clipName, buckets);
        Integer cached = bakedPoses.get(cacheKey);
        if (cached != null) return cached;

        List<GeoBone> indexedBones = mesh.getIndexedBones();
        int boneCount = indexedBones.size();
        if (boneCount == 0) {
            throw new IllegalArgumentException("ChaosEngine cannot bake a mesh without bones");
        }

        GeoAnimationData.AnimationClip clip = animationData != null && clipName != null ? animationData.get(clipName)
                : null;
        // Without a clip, one bucket of the rest pose is baked, and a bucket request below 1 is
        // clamped to 1.
        int bucketCount = clip == null ? 1 : Math.max(1, buckets);
        float clipLength = clip == null ? 0.0F : Math.max(0.001F, clip.lengthSeconds());

        // Maps each bone object to its position in the mesh's indexed list; bones absent from the
        // list get no matrix.
        Map<GeoBone, Integer> boneSlots = new IdentityHashMap<>(boneCount * 2);
        for (int i = 0; i < boneCount; i++) {
            boneSlots.put(indexedBones.get(i), i);
        }

        int matrixCount = bucketCount * boneCount;
        // Grows the buffer before staging, so the upload range after usedMatrices is guaranteed to
        // fit.
        ensureCapacity(usedMatrices + matrixCount);

        ByteBuffer staging = MemoryUtil.memAlloc(matrixCount * BYTES_PER_MATRIX);
        try {
            Matrix4f[] baked = new Matrix4f[boneCount];
            for (int bucket = 0; bucket < bucketCount; bucket++) {
                // Each bucket starts from the rest pose, so no transform carries over from the
                // previous bucket.
                model.resetPose();
                if (clip != null) {
                    // A 2-second clip with 4 buckets samples at 0, 0.5, 1.0 and 1.5 seconds, so
                    // the clip's end time is never sampled.
                    float time = clipLength * bucket / bucketCount;
                    GeoAnimationRuntime.applyClipPose(animationData, clipName, time, model::getBone);
                }

                // Cleared so that a bone the hierarchy walk misses this bucket does not keep the
                // previous bucket's matrix; such a bone gets identity below.
                Arrays.fill(baked, null);
                PoseStack poseStack = new PoseStack();
                for (GeoBone root : model.topLevelBones()) {
                    bakeBone(root, poseStack, boneSlots, baked);
                }

                int bucketBase = bucket * boneCount;
                for (int bone = 0; bone < boneCount; bone++) {
                    Matrix4f matrix = baked[bone] == null ? new Matrix4f() : baked[bone];
                    // For example, bucket 2 with 10 bones and bone 3 is matrix 23, written at
                    // staging byte 23 * 64 = 1472.
                    matrix.get((bucketBase + bone) * BYTES_PER_MATRIX, staging);
                }
            }
            // Leaves the model in its rest pose after the last bucket has been sampled.
            model.resetPose();

            // The staged run lands right after the last used matrix, at byte usedMatrices * 64.
            ChaosEngineGl.uploadStorageRange(bufferId, usedMatrices * (long) BYTES_PER_MATRIX, staging);
        } finally {
            MemoryUtil.memFree(staging);
        }

        // The index is claimed and cached only after the upload returns, so a failure while baking
        // records nothing.
        int base = usedMatrices;
        usedMatrices += matrixCount;
        bakedPoses.put(cacheKey, base);
        return base;
    }

    /**
     * Returns the first index of a run of boneCount matrices, reusing a released run of the same
     * size before appending a new one.
     */
    public int acquireTransientSlot(ChaosGpuGeoMesh mesh) {
        int boneCount = mesh.getIndexedBones().size();
        if (boneCount == 0) {
            throw new IllegalArgumentException("ChaosEngine cannot bake a mesh without bones");
        }

        ArrayDeque<Integer> free = freeTransientSlots.get(boneCount);
        if (free != null && !free.isEmpty()) return free.pop();

        ensureCapacity(usedMatrices + boneCount);
        int base = usedMatrices;
        usedMatrices += boneCount;
        return base;
    }

    /**
     * Captures the model's current pose as it stands, without resetting it first, into the run
     * that starts at base.
     */
    public void writeTransientPose(int base, ChaosGpuGeoMesh mesh, BakedGeoModel model) {
        List<GeoBone> indexedBones = mesh.getIndexedBones();
        int boneCount = indexedBones.size();

        Map<GeoBone, Integer> boneSlots = new IdentityHashMap<>(boneCount * 2);
        for (int i = 0; i < boneCount; i++) {
            boneSlots.put(indexedBones.get(i), i);
        }

        Matrix4f[] baked = new Matrix4f[boneCount];
        PoseStack poseStack = new PoseStack();
        for (GeoBone root : model.topLevelBones()) {
            bakeBone(root, poseStack, boneSlots, baked);
        }

        ByteBuffer staging = MemoryUtil.memAlloc(boneCount * BYTES_PER_MATRIX);
        try {
            for (int bone = 0; bone < boneCount; bone++) {
                Matrix4f matrix = baked[bone] == null ? new Matrix4f() : baked[bone];
                matrix.get(bone * BYTES_PER_MATRIX, staging);
            }
            // The model is reset once its pose has been captured.
            model.resetPose();

            ChaosEngineGl.uploadStorageRange(bufferId, base * (long) BYTES_PER_MATRIX, staging);
        } finally {
            MemoryUtil.memFree(staging);
        }
    }

    /**
     * The pool keeps released runs on a stack, so the most recently released run of a given size
     * is the next one handed out.
     */
    public void releaseTransientSlot(int base, int boneCount) {
        freeTransientSlots.computeIfAbsent(boneCount, ignored -> new ArrayDeque<>()).push(base);
    }

    /**
     * Walks depth-first from the given bone and stores the pose-stack matrix for each bone found
     * in boneSlots. A bone that is not in the map is still visited, so its children are reached.
     */
    private static void bakeBone(
            GeoBone bone,
            PoseStack poseStack,
            Map<GeoBone, Integer> boneSlots,
            Matrix4f[] baked) {
        poseStack.m_85836_();
        RenderUtils.prepMatrixForBone(poseStack, bone);

        Integer slot = boneSlots.get(bone);
        if (slot != null) {
            baked[slot] = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        for (GeoBone child : bone.getChildBones()) {
            bakeBone(child, poseStack, boneSlots, baked);
        }
        poseStack.m_85849_();
    }

    /**
     * For example, a capacity of 256 that must reach 300 grows once, to 256 + 128 + 256 = 640.
     */
    private void ensureCapacity(int requiredMatrices) {
        if (requiredMatrices <= capacityMatrices) return;

        int newCapacity = capacityMatrices;
        while (newCapacity < requiredMatrices) {
            newCapacity += (newCapacity >> 1) + 256;
        }

        // The new size and the number of bytes in use are given in bytes, computed as long values.
        ChaosEngineGl.growStorageBuffer(
                bufferId,
                newCapacity * (long) BYTES_PER_MATRIX,
                usedMatrices * (long) BYTES_PER_MATRIX,
                ChaosEngineGl.BufferUsage.STATIC);
        capacityMatrices = newCapacity;
    }

    /**
     * Record equality over these three fields decides whether bake finds a cached run.
     */
    private record PoseCacheKey(ChaosGpuGeoMesh mesh, @Nullable String clipName, int buckets) {
    }

    @Override
    public void close() {
        ChaosEngineGl.deleteBuffer(bufferId);
        // Indices handed out before close no longer refer to any storage.
        capacityMatrices = 0;
        usedMatrices = 0;
        bakedPoses.clear();
        freeTransientSlots.clear();
    }
}
