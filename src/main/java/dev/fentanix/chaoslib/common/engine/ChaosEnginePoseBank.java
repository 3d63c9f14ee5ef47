/*
 * Keeps bone matrices for GPU skinning in one growable storage buffer whose offsets are counted in
 * matrices. bake poses a model at evenly spaced clip times, flattens each bone's world matrix
 * through bakeBone's depth-first walk, uploads the block once and caches its offset. Transient
 * poses take the same flattening path into a slot from acquireTransientSlot, which
 * writeTransientPose then fills. releaseTransientSlot returns the slot to a per-bone-count free
 * list. ensureCapacity grows the buffer before any append, and the usedMatrices counter is shared
 * by baked and transient allocations.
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

/**
 * One storage buffer of bone matrices. Baked poses are appended once and cached per mesh, clip and
 * bucket count; transient pose slots are handed out per bone count and can be released for reuse.
 * The buffer grows by half its capacity plus a small headroom whenever more matrices are needed.
 */
@ClientOnly
public final class ChaosEnginePoseBank implements AutoCloseable {
    private static final int FLOATS_PER_MATRIX = 16;
    /**
     * Each matrix takes 64 bytes, and every matrix offset is multiplied by this to get a byte
     * offset into the buffer.
     */
    private static final int BYTES_PER_MATRIX = FLOATS_PER_MATRIX * Float.BYTES;
    private final int bufferId;
    private int capacityMatrices;
    /**
     * Only ever advances until close, so released transient slots are reused through the free list
     * and never handed back here.
     */
    private int usedMatrices;
    // base offset (in matrices) of every baked pose set
    private final Map<PoseCacheKey, Integer> bakedPoses = new HashMap<>();
    // released transient slots, keyed by bone count
    private final Map<Integer, ArrayDeque<Integer>> freeTransientSlots = new HashMap<>();

    public ChaosEnginePoseBank(int initialMatrixCapacity) {
        // The buffer never starts smaller than 256 matrices, so for example a request for 10 still
        // allocates 256 × 64 = 16384 bytes.
        this.capacityMatrices = Math.max(256, initialMatrixCapacity);
        this.bufferId = ChaosEngineGl.createStorageBuffer((long) this.capacityMatrices * BYTES_PER_MATRIX,
                ChaosEngineGl.BufferUsage.STATIC);
    }

    public int getBufferId() {
        return this.bufferId;
    }

    /**
     * Bakes the clip's pose into {@code buckets} evenly spaced time buckets (one bucket when there is
     * no clip) and returns the base offset in matrices. Results are cached per mesh, clip and bucket
     * count.
     */
    public int bake(ChaosGpuGeoMesh mesh,
                    BakedGeoModel model,
                    @Nullable GeoAnimationData animationData,
                    @Nullable String clipName,
                    int buckets) {
        // The key uses the raw buckets argument rather than the clamped bucket count, and the
        // mesh's own equality.
        PoseCacheKey cacheKey = new PoseCacheKey(mesh, clipName, buckets);
        Integer cached = this.bakedPoses.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        List<GeoBone> indexedBones = mesh.getIndexedBones();
        int boneCount = indexedBones.size();
        if (boneCount == 0) {
            throw new IllegalArgumentException("ChaosEngine cannot bake a mesh without bones");
        }

        GeoAnimationData.AnimationClip clip = animationData == null || clipName == null ? null : animationData.get(clipName);
        int bucketCount = clip == null ? 1 : Math.max(1, buckets);
        // A clip length is floored at 0.001 seconds so the time computation below never scales by
        // zero.
        float clipLength = clip == null ? 0.0F : Math.max(0.001F, clip.lengthSeconds());

        // The map is keyed by identity so each bone object maps to its index in the mesh's bone
        // order, whatever GeoBone equality does.
        Map<GeoBone, Integer> boneSlots = new IdentityHashMap<>(boneCount * 2);
        for (int i = 0; i < boneCount; i++) {
            boneSlots.put(indexedBones.get(i), i);
        }

        int matrixCount = bucketCount * boneCount;
        // Growth must happen before the upload, because the block is written starting at the
        // current usedMatrices offset.
        this.ensureCapacity(this.usedMatrices + matrixCount);
        ByteBuffer staging = MemoryUtil.memAlloc(matrixCount * BYTES_PER_MATRIX);
        try {
            Matrix4f[] baked = new Matrix4f[boneCount];
            for (int bucket = 0; bucket < bucketCount; bucket++) {
                // The pose is reset per bucket so rotations from the previous bucket do not carry
                // into the next.
                model.resetPose();
                if (clip != null) {
                    // Times are clipLength × bucket / bucketCount, so a 2.0 s clip with 4 buckets
                    // samples 0, 0.5, 1.0 and 1.5 s, never the clip end.
                    float time = clipLength * bucket / bucketCount;
                    GeoAnimationRuntime.applyClipPose(animationData, clipName, time, model::getBone);
                }
                Arrays.fill(baked, null);
                PoseStack poseStack = new PoseStack();
                for (GeoBone root : model.topLevelBones()) {
                    bakeBone(root, poseStack, boneSlots, baked);
                }

                // Bucket b's matrix for bone i lands at matrix index b × boneCount + i within the
                // block.
                int bucketBase = bucket * boneCount;
                for (int bone = 0; bone < boneCount; bone++) {
                    // A bone that the traversal from the top-level bones never reached is written
                    // as identity.
                    Matrix4f matrix = baked[bone] == null ? new Matrix4f() : baked[bone];
                    matrix.get((bucketBase + bone) * BYTES_PER_MATRIX, staging);
                }
            }
            model.resetPose();
            ChaosEngineGl.uploadStorageRange(this.bufferId, (long) this.usedMatrices * BYTES_PER_MATRIX, staging);
        } finally {
            MemoryUtil.memFree(staging);
        }

        // The returned base is the old usedMatrices, which is the same offset the upload above
        // used.
        int slot = this.usedMatrices;
        this.usedMatrices += matrixCount;
        this.bakedPoses.put(cacheKey, slot);
        return slot;
    }

    /**
     * Returns a slot large enough for the mesh's bones, reusing a released slot of the same bone
     * count when one is available.
     */
    public int acquireTransientSlot(ChaosGpuGeoMesh mesh) {
        int boneCount = mesh.getIndexedBones().size();
        if (boneCount == 0) {
            throw new IllegalArgumentException("ChaosEngine cannot bake a mesh without bones");
        }
        // Reuse only matches an exact bone count, so a released 20-bone slot never serves a
        // 19-bone mesh.
        ArrayDeque<Integer> free = this.freeTransientSlots.get(boneCount);
        if (free != null && !free.isEmpty()) {
            return free.pop();
        }

        this.ensureCapacity(this.usedMatrices + boneCount);
        int slot = this.usedMatrices;
        this.usedMatrices += boneCount;
        return slot;
    }

    /**
     * Flattens whatever pose the model currently holds into the slot, so the caller applies the
     * pose first. The slot must span at least boneCount matrices.
     */
    public void writeTransientPose(int slot, ChaosGpuGeoMesh mesh, BakedGeoModel model) {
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
            // The model is reset after reading so the next user starts from its rest pose.
            model.resetPose();
            ChaosEngineGl.uploadStorageRange(this.bufferId, (long) slot * BYTES_PER_MATRIX, staging);
        } finally {
            MemoryUtil.memFree(staging);
        }
    }

    public void releaseTransientSlot(int slot, int boneCount) {
        // The slot is pushed without checks, so the caller must pass the same bone count it was
        // acquired for and release each slot once.
        this.freeTransientSlots.computeIfAbsent(boneCount, ignored -> new ArrayDeque<>()).push(slot);
    }

    private static void bakeBone(GeoBone bone,
                                 PoseStack poseStack,
                                 Map<GeoBone, Integer> boneSlots,
                                 Matrix4f[] baked) {
        // Push and pop around each bone keep sibling subtrees from inheriting each other's
        // transforms.
        poseStack.pushPose();
        RenderUtils.prepMatrixForBone(poseStack, bone);
        Integer slot = boneSlots.get(bone);
        // Bones missing from the mesh's index still transform their children but get no slot of
        // their own.
        if (slot != null) {
            baked[slot] = new Matrix4f(poseStack.last().pose());
        }
        for (GeoBone child : bone.getChildBones()) {
            bakeBone(child, poseStack, boneSlots, baked);
        }
        poseStack.popPose();
    }

    private void ensureCapacity(int requiredMatrices) {
        if (requiredMatrices <= this.capacityMatrices) {
            return;
        }
        int newCapacity = this.capacityMatrices;
        while (newCapacity < requiredMatrices) {
            // Each step adds half the capacity plus 256. From 256 needing 500, the capacity
            // becomes 256 + 128 + 256 = 640 in one step.
            newCapacity += (newCapacity >> 1) + 256;
        }
        // Only the used prefix of the old buffer is carried into the larger one.
        ChaosEngineGl.growStorageBuffer(
                this.bufferId,
                (long) newCapacity * BYTES_PER_MATRIX,
                (long) this.usedMatrices * BYTES_PER_MATRIX,
                ChaosEngineGl.BufferUsage.STATIC);
        this.capacityMatrices = newCapacity;
    }

    @Override
    public void close() {
        ChaosEngineGl.deleteBuffer(this.bufferId);
        // Counters and caches are cleared so that no stale offsets remain pointing into the
        // deleted buffer.
        this.capacityMatrices = 0;
        this.usedMatrices = 0;
        this.bakedPoses.clear();
        this.freeTransientSlots.clear();
    }

    private record PoseCacheKey(ChaosGpuGeoMesh mesh, @Nullable String clipName, int buckets) {
    }
}
