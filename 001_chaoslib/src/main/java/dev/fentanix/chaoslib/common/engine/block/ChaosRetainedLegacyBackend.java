/*
 * Renders retained block instances without per-entity work: draw groups are deduplicated by model,
 * clip, texture and render type, and instance data lives in parallel arrays indexed by instance
 * slot. registerDraw bakes bone poses up front, into 64 buckets across an animated clip or 1 for a
 * static model. render culls each live slot by distance and frustum, maps its animation cycle to a
 * bucket and enqueues one draw through ChaosGpuWorldRenderDispatcher. Freed slots are marked with
 * drawSlot -1 and go onto a stack for reuse, so array indexes stay stable until clear.
 */
package dev.fentanix.chaoslib.common.engine.block;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.engine.ChaosEngineConfig;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuAnimationPoseStorage;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.gpu.render.ChaosGpuPoseDataCache;
import dev.fentanix.chaoslib.common.gpu.render.ChaosGpuRenderRuntime;
import dev.fentanix.chaoslib.common.gpu.render.ChaosGpuWorldRenderDispatcher;
import dev.fentanix.chaoslib.common.gpu.render.ChaosShaderRenderPhase;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_4608;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@ClientOnly
public final class ChaosRetainedLegacyBackend implements dev.fentanix.chaoslib.common.engine.block.ChaosRetainedRenderBackend {
	/**
	 * Bucket count for animated clips; render rounds each cycle down to a bucket, so there is no
	 * blending between poses.
	 */
	private static final int POSE_BUCKETS = 64;
	private static final int INITIAL_CAPACITY = 1024;

	private final List<DrawGroup> groups = new ArrayList<>();
	private final Map<DrawKey, Integer> groupByKey = new HashMap<>();
	private final org.joml.FrustumIntersection frustum = new org.joml.FrustumIntersection();
	private final Matrix4f combinedMatrix = new Matrix4f();
	private final Matrix4f poseMatrix = new Matrix4f();

	/**
	 * Parallel arrays indexed by instance slot; only slots below highWater have ever been handed
	 * out.
	 */
	private int[] blockX = new int[INITIAL_CAPACITY];
	private int[] blockY = new int[INITIAL_CAPACITY];
	private int[] blockZ = new int[INITIAL_CAPACITY];
	private int[] drawSlot = new int[INITIAL_CAPACITY];
	private int[] tint = new int[INITIAL_CAPACITY];
	private int[] packedLight = new int[INITIAL_CAPACITY];
	private byte[] yawSteps = new byte[INITIAL_CAPACITY];
	private float[] offsetX = new float[INITIAL_CAPACITY];
	private float[] offsetY = new float[INITIAL_CAPACITY];
	private float[] offsetZ = new float[INITIAL_CAPACITY];
	private float[] phase = new float[INITIAL_CAPACITY];
	private float[] animationSpeed = new float[INITIAL_CAPACITY];
	private float[] triggerTime = new float[INITIAL_CAPACITY];
	private float[] startCycle = new float[INITIAL_CAPACITY];
	private boolean[] triggered = new boolean[INITIAL_CAPACITY];
	private boolean[] targetOpen = new boolean[INITIAL_CAPACITY];
	/**
	 * LIFO stack of freed slots, doubled in removeInstance when full.
	 */
	private int[] freeSlots = new int[256];
	private int freeCount;
	private int highWater;

	public ChaosRetainedLegacyBackend() {
		// -1 marks a free slot, which render, retrigger and removeInstance skip.
		Arrays.fill(this.drawSlot, -1);
	}

	@Override
	public int registerDraw(
			BakedGeoModel model,
			@Nullable GeoAnimationData animation,
			@Nullable String clip,
			class_2960 texture,
			class_1921 renderType,
			float boundingRadius) {
		// Animation and boundingRadius are not part of the key, so a later call with an equal key
		// returns the first group unchanged.
		DrawKey key = new DrawKey(model, clip, texture, renderType);
		Integer existing = this.groupByKey.get(key);
		if (existing != null) {
			return existing;
		}

		ChaosGpuGeoMesh mesh = ChaosGpuGeoMesh.getOrCreate(model);
		GeoAnimationData.AnimationClip animationClip = animation != null && clip != null
				? animation.get(clip)
				: null;
		// The length floor keeps the clip time positive; for a 2 s clip, bucket 16 samples 2 × 16
		// / 64 = 0.5 s.
		int buckets = animationClip == null ? 1 : POSE_BUCKETS;
		float length = animationClip == null ? 0.0F : Math.max(0.001F, animationClip.lengthSeconds());
		float[][] poses = new float[buckets][];
		PoseKey[] poseKeys = new PoseKey[buckets];

		// The pose is reset before each bucket and again in finally, so the shared model is left
		// in its rest pose even if sampling throws.
		try {
			for (int bucket = 0; bucket < buckets; bucket++) {
				model.resetPose();
				if (animationClip != null) {
					float clipTime = length * bucket / buckets;
					GeoAnimationRuntime.applyClipPose(animation, clip, clipTime, model::getBone);
				}
				poses[bucket] = ChaosGpuPoseDataCache.createBonePoseData(model, mesh);
				poseKeys[bucket] = new PoseKey(key, bucket);
			}
		} finally {
			model.resetPose();
		}

		// A group's index is its list position, valid until clear empties the list.
		int slot = this.groups.size();
		this.groups.add(new DrawGroup(mesh, texture, renderType, boundingRadius, poses, poseKeys, new Object[buckets]));
		this.groupByKey.put(key, slot);
		return slot;
	}

	@Override
	public int addInstance(
			int drawSlot,
			int blockX,
			int blockY,
			int blockZ,
			float offsetX,
			float offsetY,
			float offsetZ,
			float phaseSeconds,
			float speed,
			int tint,
			int packedLight,
			int yawSteps,
			int[] faces,
			int cullMask,
			boolean triggered,
			float restingCycle) {
		int slot = allocate();
		this.blockX[slot] = blockX;
		this.blockY[slot] = blockY;
		this.blockZ[slot] = blockZ;
		this.drawSlot[slot] = drawSlot;
		this.offsetX[slot] = offsetX;
		this.offsetY[slot] = offsetY;
		this.offsetZ[slot] = offsetZ;
		this.phase[slot] = phaseSeconds;
		this.animationSpeed[slot] = speed;
		this.tint[slot] = tint;
		this.packedLight[slot] = packedLight;
		// Keeps quarter turns in 0..3, so 5 becomes 1; render turns this into a Y rotation of
		// steps × 90°.
		this.yawSteps[slot] = (byte) (yawSteps & 3);
		this.triggered[slot] = triggered;
		// A triggered instance starts at restingCycle and targets open only when that is at least
		// 0.5, so it holds its resting pose until retrigger.
		this.targetOpen[slot] = restingCycle >= 0.5F;
		this.triggerTime[slot] = ChaosEngineConfig.currentAnimationSeconds();
		this.startCycle[slot] = restingCycle;
		return slot;
	}

	@Override
	public void retrigger(int instanceSlot, boolean open) {
		// Out-of-range, freed and non-triggered slots are ignored.
		if (instanceSlot < 0 || instanceSlot >= this.highWater || this.drawSlot[instanceSlot] < 0 || !this.triggered[instanceSlot]) {
			return;
		}

		float now = ChaosEngineConfig.currentAnimationSeconds();
		float from = this.targetOpen[instanceSlot] ? 1.0F : 0.0F;
		float progress = Math.max(0.0F, Math.min(1.0F, (now - this.triggerTime[instanceSlot]) * this.animationSpeed[instanceSlot]));
		// Rebases at the cycle the instance shows now. For example, with start 0, target open,
		// speed 0.5 and 1 s elapsed, progress is 0.5 and start becomes 0.5; any full move takes 1
		// / speed seconds whatever its distance.
		this.startCycle[instanceSlot] += (from - this.startCycle[instanceSlot]) * progress;
		this.triggerTime[instanceSlot] = now;
		this.targetOpen[instanceSlot] = open;
	}

	@Override
	public void removeInstance(int drawSlot, int instanceSlot) {
		// A slot that is already free has drawSlot -1 and returns here, so it is never pushed on
		// the free stack twice.
		if (instanceSlot < 0 || instanceSlot >= this.highWater || this.drawSlot[instanceSlot] < 0) {
			return;
		}
		this.drawSlot[instanceSlot] = -1;
		if (this.freeCount == this.freeSlots.length) {
			this.freeSlots = Arrays.copyOf(this.freeSlots, this.freeSlots.length * 2);
		}
		this.freeSlots[this.freeCount++] = instanceSlot;
	}

	@Override
	public void clear() {
		// Arrays keep their capacity; emptying groups makes every draw slot handed out earlier
		// meaningless.
		Arrays.fill(this.drawSlot, 0, this.highWater, -1);
		this.groups.clear();
		this.groupByKey.clear();
		this.highWater = 0;
		this.freeCount = 0;
	}

	@Override
	public void render(dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext context) {
		class_4184 camera = context.camera();
		if (camera == null || context.poseStack() == null || this.highWater == 0) {
			return;
		}
		Matrix4f localView = context.poseStack().method_23760().method_23761();
		// Projection × model-view × pose-stack matrix; the frustum is built in camera-relative
		// space to match the positions computed below.
		this.combinedMatrix.set(context.projectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(localView);
		this.frustum.set(this.combinedMatrix);

		double cameraX = camera.method_19326().field_1352;
		double cameraY = camera.method_19326().field_1351;
		double cameraZ = camera.method_19326().field_1350;
		float maxDistance = ChaosEngineConfig.getMaxRenderDistanceBlocks();
		float maxDistanceSq = maxDistance * maxDistance;
		float now = ChaosEngineConfig.currentAnimationSeconds();
		// Saved because each instance overwrites the shader color with its tint; the saved value
		// is restored after the loop.
		float[] previousShaderColor = RenderSystem.getShaderColor().clone();

		for (DrawGroup group : this.groups) {
			// Pose tokens are prepared again every frame for every bucket; if storage returns
			// null, the raw pose array is used instead.
			for (int bucket = 0; bucket < group.rawPoses.length; bucket++) {
				Object prepared = ChaosGpuAnimationPoseStorage.prepareUploadedPoseToken(
						group.mesh,
						group.rawPoses[bucket],
						group.poseKeys[bucket],
						group.poseKeys[bucket]);
				group.poseTokens[bucket] = prepared == null ? group.rawPoses[bucket] : prepared;
			}
		}

		for (int instance = 0; instance < this.highWater; instance++) {
			int group = this.drawSlot[instance];
			if (group < 0) {
				continue;
			}
			DrawGroup draw = this.groups.get(group);
			float x = (float) (this.blockX[instance] + this.offsetX[instance] - cameraX);
			float y = (float) (this.blockY[instance] + this.offsetY[instance] - cameraY);
			float z = (float) (this.blockZ[instance] + this.offsetZ[instance] - cameraZ);
			float distanceSq = x * x + y * y + z * z;
			// Culls by squared distance first, then by the group's bounding sphere.
			if (distanceSq > maxDistanceSq || !this.frustum.testSphere(x, y, z, draw.boundingRadius)) {
				continue;
			}

			// Tint is RGBA from the high byte down: 0xFF8000FF gives 1, about 0.502, 0 and 1.
			int color = this.tint[instance];
			RenderSystem.setShaderColor(
					((color >>> 24) & 0xFF) / 255.0F,
					((color >>> 16) & 0xFF) / 255.0F,
					((color >>> 8) & 0xFF) / 255.0F,
					(color & 0xFF) / 255.0F);

			float cycle;
			if (this.triggered[instance]) {
				// Linear progress clamped to 0..1: with speed 2 and 0.25 s elapsed, progress is
				// 0.5, halfway from startCycle to the target.
				float progress = Math.max(0.0F, Math.min(1.0F, (now - this.triggerTime[instance]) * this.animationSpeed[instance]));
				float target = this.targetOpen[instance] ? 1.0F : 0.0F;
				cycle = this.startCycle[instance] + (target - this.startCycle[instance]) * progress;
			} else {
				// A looping instance uses only the fractional part: now 10.3, speed 1 and phase
				// 0.4 give 10.7, which wraps to 0.7.
				cycle = now * this.animationSpeed[instance] + this.phase[instance];
				cycle -= (float) Math.floor(cycle);
			}
			// The clamp maps cycle 1.0 to the last bucket; 0.7 × 64 = 44.8 gives bucket 44, and a
			// static group always uses 0.
			int bucket = Math.min((int) (cycle * draw.poseTokens.length), draw.poseTokens.length - 1);

			// Translates into camera-relative position before applying the quarter-turn Y
			// rotation.
			this.poseMatrix.set(localView).translate(x, y, z).rotateY(this.yawSteps[instance] * ((float) Math.PI / 2.0F));
			ChaosGpuWorldRenderDispatcher.enqueue(
					draw.renderType,
					draw.mesh,
					draw.texture,
					null,
					this.poseMatrix,
					this.packedLight[instance],
					null,
					draw.poseTokens[bucket],
					null,
					0.0F,
					class_4608.field_21444,
					ChaosShaderRenderPhase.BLOCK_ENTITIES,
					1.0F);
		}

		RenderSystem.setShaderColor(previousShaderColor[0], previousShaderColor[1], previousShaderColor[2], previousShaderColor[3]);
		// The shader-pack main flush happens only while that pipeline is active.
		if (ChaosGpuRenderRuntime.isShaderPackPipelineActive()) {
			ChaosGpuWorldRenderDispatcher.flushShaderPackMain(ChaosShaderRenderPhase.BLOCK_ENTITIES);
		}
	}

	@Override
	public void close() {
		// Closing only clears; the object can be filled again afterwards.
		clear();
	}

	private int allocate() {
		if (this.freeCount > 0) {
			// Reuses the most recently freed slot first.
			return this.freeSlots[--this.freeCount];
		}
		if (this.highWater == this.drawSlot.length) {
			// Grows by half plus 256, so 1024 becomes 1792.
			grow(this.highWater + (this.highWater >> 1) + 256);
		}
		return this.highWater++;
	}

	private void grow(int capacity) {
		int previous = this.drawSlot.length;
		this.blockX = Arrays.copyOf(this.blockX, capacity);
		this.blockY = Arrays.copyOf(this.blockY, capacity);
		this.blockZ = Arrays.copyOf(this.blockZ, capacity);
		this.drawSlot = Arrays.copyOf(this.drawSlot, capacity);
		// copyOf pads with 0, which would read as draw group 0, so the new entries are marked
		// free.
		Arrays.fill(this.drawSlot, previous, capacity, -1);
		this.tint = Arrays.copyOf(this.tint, capacity);
		this.packedLight = Arrays.copyOf(this.packedLight, capacity);
		this.yawSteps = Arrays.copyOf(this.yawSteps, capacity);
		this.offsetX = Arrays.copyOf(this.offsetX, capacity);
		this.offsetY = Arrays.copyOf(this.offsetY, capacity);
		this.offsetZ = Arrays.copyOf(this.offsetZ, capacity);
		this.phase = Arrays.copyOf(this.phase, capacity);
		this.animationSpeed = Arrays.copyOf(this.animationSpeed, capacity);
		this.triggerTime = Arrays.copyOf(this.triggerTime, capacity);
		this.startCycle = Arrays.copyOf(this.startCycle, capacity);
		this.triggered = Arrays.copyOf(this.triggered, capacity);
		this.targetOpen = Arrays.copyOf(this.targetOpen, capacity);
	}

	private record DrawKey(BakedGeoModel model, @Nullable String clip, class_2960 texture, class_1921 renderType) {
	}

	private record PoseKey(DrawKey draw, int bucket) {
	}

	/**
	 * poseTokens is overwritten at the start of every render, one entry per bucket.
	 */
	private record DrawGroup(
			ChaosGpuGeoMesh mesh,
			class_2960 texture,
			class_1921 renderType,
			float boundingRadius,
			float[][] rawPoses,
			PoseKey[] poseKeys,
			Object[] poseTokens) {
	}
}
