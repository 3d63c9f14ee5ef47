package dev.fentanix.chaoslib.common.engine;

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

import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Persistent storage-buffer bank for GEO bone pose matrices.
 *
 * <p>Bone matrices live here as contiguous {@code mat4} entries. Static models
 * use one bind-pose range; animated models use one range per clip bucket.
 * Baked ranges are cached by (mesh, clip, bucket count). Transient slots hold
 * poses written directly from a model and are recycled by bone count.</p>
 */
@ClientOnly
public final class ChaosEnginePoseBank implements AutoCloseable {

	private static final int FLOATS_PER_MATRIX = 16;
	private static final int BYTES_PER_MATRIX = FLOATS_PER_MATRIX * Float.BYTES;

	private final int bufferId;
	private int capacityMatrices;
	/**
	 * Only grows until close(). Released transient ranges go to the free lists, not back to this
	 * counter.
	 */
	private int usedMatrices;

	private final Map<PoseCacheKey, Integer> bakedPoses = new HashMap<>();
	private final Map<Integer, ArrayDeque<Integer>> freeTransientSlots = new HashMap<>();

	/**
	 * The raw buckets value is part of the key. Bind-pose fallbacks requested with different
	 * bucket counts therefore bake separate copies.
	 */
	private record PoseCacheKey(ChaosGpuGeoMesh mesh, @Nullable String clipName, int buckets) {
	}

	public ChaosEnginePoseBank(int initialMatrixCapacity) {
		// At least 256 matrices (16 KiB) are allocated up front.
		this.capacityMatrices = Math.max(256, initialMatrixCapacity);
		this.bufferId = ChaosEngineGl.createStorageBuffer((long) capacityMatrices * BYTES_PER_MATRIX, ChaosEngineGl.BufferUsage.STATIC);
	}

	public int getBufferId() {
		return bufferId;
	}

	// -------------------------------------------------------------------------
	// Baking
	// -------------------------------------------------------------------------

	/**
	 * Bakes and uploads the poses of one mesh, sampled across an animation clip.
	 *
	 * <p>The first call for a particular (mesh, clip, bucket count) evaluates
	 * the clip on the CPU at {@code buckets} evenly spaced times and uploads
	 * {@code buckets * bones} matrices; later calls return the cached base. If
	 * there is no animation data or the clip is missing, one bind-pose range is
	 * baked.</p>
	 *
	 * @return base matrix slot — bone {@code b} of bucket {@code k} is at
	 *         {@code base + k * boneCount + b}
	 */
	public int bake(ChaosGpuGeoMesh mesh, BakedGeoModel model, @Nullable GeoAnimationData animationData, @Nullable String clipName, int buckets) {
		PoseCacheKey key = new PoseCacheKey(mesh, clipName, buckets);
		Integer cached = bakedPoses.get(key);
		if (cached != null) return cached;

		List<GeoBone> bones = mesh.getIndexedBones();
		int boneCount = bones.size();
		if (boneCount == 0) {
			throw new IllegalArgumentException("ChaosEngine cannot bake a mesh without bones");
		}
		// A missing clip or missing animation data falls back to a single bind-pose bucket.
		GeoAnimationData.AnimationClip clip = animationData != null && clipName != null
				? animationData.get(clipName) : null;
		int bucketCount = clip == null ? 1 : Math.max(1, buckets);
		// The 0.001 s floor keeps a zero-length clip from collapsing every sample to time 0.
		float clipLength = clip == null ? 0F : Math.max(0.001F, clip.lengthSeconds());

		Map<GeoBone, Integer> boneSlots = new IdentityHashMap<>(boneCount * 2);
		for (int i = 0; i < boneCount; i++) {
			boneSlots.put(bones.get(i), i);
		}

		int matrixCount = bucketCount * boneCount;
		// Grown before upload so the target range exists. Growth keeps only the already-used
		// range.
		ensureCapacity(usedMatrices + matrixCount);
		ByteBuffer staging = MemoryUtil.memAlloc(matrixCount * BYTES_PER_MATRIX);
		try {
			Matrix4f[] baked = new Matrix4f[boneCount];
			for (int bucket = 0; bucket < bucketCount; bucket++) {
				// Reset for each bucket so one sample's bone transforms don't carry into the next.
				model.resetPose();
				if (clip != null) {
					// Samples are spaced from 0 up to but excluding the end. A 2 s clip with 4
					// buckets samples 0, 0.5, 1.0 and 1.5 s.
					float time = clipLength * bucket / bucketCount;
					GeoAnimationRuntime.applyClipPose(animationData, clipName, time, model::getBone);
				}
				// Bones the walk never reaches stay null and are written as identity.
				Arrays.fill(baked, null);
				class_4587 poseStack = new class_4587();
				for (GeoBone root : model.topLevelBones()) {
					bakeBone(root, poseStack, boneSlots, baked);
				}
				int bucketBase = bucket * boneCount;
				for (int bone = 0; bone < boneCount; bone++) {
					Matrix4f matrix = baked[bone] == null ? new Matrix4f() : baked[bone];
					// JOML writes column-major, as a GLSL mat4 expects.
					matrix.get((bucketBase + bone) * BYTES_PER_MATRIX, staging);
				}
			}
			// Leaves the model in its bind pose for other users.
			model.resetPose();
			ChaosEngineGl.uploadStorageRange(bufferId, (long) usedMatrices * BYTES_PER_MATRIX, staging);
		} finally {
			MemoryUtil.memFree(staging);
		}

		// The base is the old used count. With used = 300, 4 buckets and 20 bones, base = 300 and
		// used becomes 380.
		int base = usedMatrices;
		usedMatrices += matrixCount;
		bakedPoses.put(key, base);
		return base;
	}

	// -------------------------------------------------------------------------
	// Transient slots
	// -------------------------------------------------------------------------

	/**
	 * Reserves one pose range for a pose written with
	 * {@link #writeTransientPose}.
	 *
	 * <p>Unlike {@link #bake}, these ranges are not cached by (mesh, clip,
	 * buckets): each caller owns its own range until it hands it back with
	 * {@link #releaseTransientSlot}, after which it is reused for meshes with the
	 * same bone count.</p>
	 */
	public int acquireTransientSlot(ChaosGpuGeoMesh mesh) {
		int boneCount = mesh.getIndexedBones().size();
		if (boneCount == 0) {
			throw new IllegalArgumentException("ChaosEngine cannot bake a mesh without bones");
		}
		// Reuse needs an exact bone-count match. Ranges of other sizes are never split or merged.
		ArrayDeque<Integer> free = freeTransientSlots.get(boneCount);
		if (free != null && !free.isEmpty()) {
			// LIFO reuse: the most recently released range is handed out first.
			return free.pop();
		}
		ensureCapacity(usedMatrices + boneCount);
		int base = usedMatrices;
		usedMatrices += boneCount;
		return base;
	}

	/**
	 * Writes the model's current pose into a transient slot (no animation sampling).
	 * Same bone-walk and axis space as {@link #bake} buckets, so a transient
	 * pose is interchangeable with a cached clip bucket.
	 *
	 * @param base matrix slot returned by {@link #acquireTransientSlot}
	 */
	public void writeTransientPose(int base, ChaosGpuGeoMesh mesh, BakedGeoModel model) {
		List<GeoBone> bones = mesh.getIndexedBones();
		int boneCount = bones.size();
		Map<GeoBone, Integer> boneSlots = new IdentityHashMap<>(boneCount * 2);
		for (int i = 0; i < boneCount; i++) {
			boneSlots.put(bones.get(i), i);
		}
		Matrix4f[] baked = new Matrix4f[boneCount];
		class_4587 poseStack = new class_4587();
		for (GeoBone root : model.topLevelBones()) {
			bakeBone(root, poseStack, boneSlots, baked);
		}
		ByteBuffer staging = MemoryUtil.memAlloc(boneCount * BYTES_PER_MATRIX);
		try {
			for (int bone = 0; bone < boneCount; bone++) {
				Matrix4f matrix = baked[bone] == null ? new Matrix4f() : baked[bone];
				matrix.get(bone * BYTES_PER_MATRIX, staging);
			}
			model.resetPose(); // leave the model back in its bind pose
			ChaosEngineGl.uploadStorageRange(bufferId, (long) base * BYTES_PER_MATRIX, staging);
		} finally {
			MemoryUtil.memFree(staging);
		}
	}

	/**
	 * The caller must pass the bone count of the mesh that acquired the range. Otherwise it is
	 * filed under another size and later overruns or underuses that slot.
	 */
	public void releaseTransientSlot(int base, int boneCount) {
		freeTransientSlots.computeIfAbsent(boneCount, ignored -> new ArrayDeque<>()).push(base);
	}

	private static void bakeBone(GeoBone bone, class_4587 poseStack, Map<GeoBone, Integer> boneSlots, Matrix4f[] baked) {
		// Each push/pop pair restores the parent's transform before the next sibling is walked.
		poseStack.method_22903();
		RenderUtils.prepMatrixForBone(poseStack, bone);
		Integer slot = boneSlots.get(bone);
		if (slot != null) {
			// Copied so later stack pushes and pops cannot change the stored matrix.
			baked[slot] = new Matrix4f(poseStack.method_23760().method_23761());
		}
		for (GeoBone child : bone.getChildBones()) {
			bakeBone(child, poseStack, boneSlots, baked);
		}
		poseStack.method_22909();
	}

	// -------------------------------------------------------------------------
	// GPU allocation
	// -------------------------------------------------------------------------

	private void ensureCapacity(int required) {
		if (required <= capacityMatrices) return;
		int newCapacity = capacityMatrices;
		while (newCapacity < required) newCapacity = newCapacity + (newCapacity >> 1) + 256;
		// Only the used bytes are carried into the new allocation.
		ChaosEngineGl.growStorageBuffer(bufferId, (long) newCapacity * BYTES_PER_MATRIX,
				(long) usedMatrices * BYTES_PER_MATRIX, ChaosEngineGl.BufferUsage.STATIC);
		capacityMatrices = newCapacity;
	}

	@Override
	public void close() {
		ChaosEngineGl.deleteBuffer(bufferId);
		// Clearing the counters and caches means no base from the deleted buffer is handed out
		// again.
		capacityMatrices = 0;
		usedMatrices = 0;
		bakedPoses.clear();
		freeTransientSlots.clear();
	}
}
