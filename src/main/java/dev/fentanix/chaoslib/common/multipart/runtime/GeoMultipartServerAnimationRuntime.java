/*
 * Runs an entity's animations on the server without rendering and turns them into world-space
 * poses for its tracked bones. `write` loads the baked model and animation data, builds an
 * AnimationState from the entity's walk animation, and lets the server-authoritative
 * AnimatableManager process it. It then evaluates bone poses and walks the bone tree from a root
 * transform built from position, body yaw and pitch, handing the resulting map to the writer. Load
 * or setup failures are logged once per entity and return false. A per-thread workspace reuses
 * matrices along the hot path, while `captureCpuRenderWorldPoses` allocates as it goes and reads
 * the bones' current pose fields instead.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;
import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPositionWriter;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Evaluates Geo animations headlessly on the server and writes world-space poses for tracked bones
public final class GeoMultipartServerAnimationRuntime {

	/**
	 * Used directly against walk speed and squared against per-tick displacement and velocity.
	 */
	private static final float MOTION_ANIM_THRESHOLD = 0.015F;

	/**
	 * Holds entities that already logged a failure, so each logs at most once; weak keys let
	 * entries vanish with the entity.
	 */
	private static final Set<Entity> FAILED = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Each thread gets its own matrices, so pose building on different threads never shares
	 * scratch state.
	 */
	private static final ThreadLocal<PoseWorkspace> WORKSPACE = ThreadLocal.withInitial(PoseWorkspace::new);

	private static final GeoMultipartModelCache CACHE = new GeoMultipartModelCache();

	private GeoMultipartServerAnimationRuntime() {
	}

	/**
	 * Returns true only after poses are handed to the writer; returns false without writing when
	 * the entity is not a GeoAnimatable, is not in a ServerLevel, lacks a resource, or an asset
	 * fails to load.
	 */
	public static boolean write(Entity entity, GeoMultipartEntity multipart, GeoMultipartPositionWriter<?> writer) {
		ResourceLocation modelResource = multipart.getMultipartModelResource();
		ResourceLocation animationResource = multipart.getMultipartAnimationResource();
		if (!(entity instanceof GeoAnimatable animatable) || !(entity.level() instanceof ServerLevel level) || modelResource == null || animationResource == null) {
			reportOnce(entity, "SERVER_ANIMATION requires a server-side GeoAnimatable with model and animation resources");
			return false;
		}
		ResourceManager resources = level.getServer().getResourceManager();
		BakedGeoModel model;
		GeoAnimationData data;
		try {
			model = CACHE.loadModel(modelResource, resources);
			data = GeoAnimationLoader.load(animationResource, resources);
		} catch (RuntimeException ignored) {
			reportOnce(entity, "Failed to load headless multipart assets " + modelResource + " / " + animationResource);
			return false;
		}
		AnimationState<?> state = createAnimationState(animatable, entity);
		AnimatableManager manager = animatable.getAnimatableInstanceCache().getManager(AnimationRuntimeSide.SERVER_AUTHORITATIVE);
		// Must run before evaluation so the playback controllers read below reflect this tick's
		// state.
		manager.process(state);
		Set<String> trackedBones = multipart.getTrackedBones();
		Map<String, GeoAnimationRuntime.EvaluatedBonePose> poses = GeoAnimationRuntime.evaluateBonePoses(data, manager.getPlaybackControllers(), state.getAnimationTick(), state, model::getBone, CACHE.posedBones(modelResource, model, trackedBones));
		writer.setPoses(buildWorldPoses(model, poses, trackedBones, entity.getX(), entity.getY(), entity.getZ(), resolveBodyYaw(entity), multipart.getMultipartRootPitchDegrees()));
		return true;
	}

	public static Map<String, GeoTrackedBonePose> buildWorldPoses(
		BakedGeoModel model,
		Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPoses,
		Set<String> trackedBones,
		double x,
		double y,
		double z,
		float bodyYaw
	) {
		// Same as the full overload with zero root pitch.
		return buildWorldPoses(model, evaluatedPoses, trackedBones, x, y, z, bodyYaw, 0.0F);
	}

	public static Map<String, GeoTrackedBonePose> buildWorldPoses(
		BakedGeoModel model,
		Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPoses,
		Set<String> trackedBones,
		double x,
		double y,
		double z,
		float bodyYaw,
		float rootPitchDegrees
	) {
		// LinkedHashMap keeps bones in depth-first traversal order.
		Map<String, GeoTrackedBonePose> output = new LinkedHashMap<>(trackedBones.size());
		buildWorldPosesInto(model, evaluatedPoses, trackedBones, x, y, z, bodyYaw, rootPitchDegrees, output);
		return output;
	}

	static void buildWorldPosesInto(
		BakedGeoModel model,
		Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPoses,
		Set<String> trackedBones,
		double x,
		double y,
		double z,
		float bodyYaw,
		float rootPitchDegrees,
		Map<String, GeoTrackedBonePose> output
	) {
		// Clearing first lets callers reuse one map without stale bones; an empty tracked set
		// yields an empty map.
		output.clear();
		if (trackedBones.isEmpty()) return;
		PoseWorkspace workspace = WORKSPACE.get();
		// Slot 0 holds the root and bones start at depth 1. The yaw is 180 minus body yaw, so body
		// yaw 0 turns the model 180 degrees about Y and body yaw 90 turns it 90 degrees.
		Matrix4f root = workspace.matrix(0).translation((float) x, (float) y, (float) z).rotateY((float) Math.toRadians(180.0F - bodyYaw)).rotateX((float) Math.toRadians(rootPitchDegrees));
		for (GeoBone bone : model.topLevelBones()) {
			writeBoneHierarchy(bone, root, 1, workspace, evaluatedPoses, trackedBones, output);
			// Stops as soon as every tracked bone is found; a tracked name missing from the model
			// keeps the sizes unequal, so the whole tree is walked.
			if (output.size() == trackedBones.size()) break;
		}
	}

	/**
	 * Resets the model, then copies each evaluated pose onto the bone of the same name. Names not
	 * in the model are skipped, and bones without an entry keep the reset pose.
	 */
	public static void applyEvaluatedPoseToModel(BakedGeoModel model, Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPoses) {
		model.resetPose();
		for (var entry : evaluatedPoses.entrySet()) {
			GeoBone bone = model.getBone(entry.getKey()).orElse(null);
			if (bone == null) continue;
			GeoAnimationRuntime.EvaluatedBonePose pose = entry.getValue();
			bone.setPosX(pose.positionX()); bone.setPosY(pose.positionY()); bone.setPosZ(pose.positionZ());
			bone.setRotX(pose.rotationX()); bone.setRotY(pose.rotationY()); bone.setRotZ(pose.rotationZ());
			bone.setScaleX(pose.scaleX()); bone.setScaleY(pose.scaleY()); bone.setScaleZ(pose.scaleZ());
		}
	}

	/**
	 * Unlike the evaluated-pose path, this has no early exit, allocates a matrix per bone, and
	 * returns an unmodifiable copy.
	 */
	public static Map<String, GeoTrackedBonePose> captureCpuRenderWorldPoses(BakedGeoModel model, Set<String> trackedBones, double x, double y, double z, float bodyYaw) {
		Map<String, GeoTrackedBonePose> output = new LinkedHashMap<>();
		Matrix4f root = rootTransform(x, y, z, bodyYaw);
		for (GeoBone bone : model.topLevelBones()) {
			captureCpuRenderBone(bone, root, trackedBones, output);
		}
		return Map.copyOf(output);
	}

	public static Matrix4f rootTransform(double x, double y, double z, float bodyYaw) {
		return rootTransform(x, y, z, bodyYaw, 0.0F);
	}

	public static Matrix4f rootTransform(double x, double y, double z, float bodyYaw, float rootPitchDegrees) {
		// Translation, then yaw, then pitch, so the pitch tilts about the already-yawed X axis.
		return new Matrix4f().translation((float) x, (float) y, (float) z).rotateY((float) Math.toRadians(180.0F - bodyYaw)).rotateX((float) Math.toRadians(rootPitchDegrees));
	}

	/**
	 * Raw construction because the animatable's generic type is not known here.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static AnimationState<?> createAnimationState(GeoAnimatable animatable, Entity entity) {
		if (entity instanceof LivingEntity living) {
			// Walk speed is capped at 1 and read at partial tick 0, since the server works in
			// whole ticks.
			float walk = Math.min(living.walkAnimation.speed(0.0F), 1.0F);
			float position = living.walkAnimation.position(0.0F);
			// Tripling the limb position makes baby entities cycle their walk faster.
			if (living.isBaby()) position *= 3.0F;
			return new AnimationState(animatable, position, walk, 0.0F, isMoving(entity, walk));
		}
		return new AnimationState(animatable, 0.0F);
	}

	/**
	 * Counts as moving if walk speed exceeds the threshold, or horizontal displacement since last
	 * tick or horizontal velocity reaches it. Squares avoid a sqrt: 0.015² is 0.000225, so dx 0.01
	 * and dz 0.012 give 0.000244 and count as moving.
	 */
	private static boolean isMoving(Entity entity, float walkSpeed) {
		double dx = entity.getX() - entity.xo;
		double dz = entity.getZ() - entity.zo;
		double vx = entity.getDeltaMovement().x;
		double vz = entity.getDeltaMovement().z;
		double threshold = MOTION_ANIM_THRESHOLD * MOTION_ANIM_THRESHOLD;
		return Math.abs(walkSpeed) > MOTION_ANIM_THRESHOLD || dx * dx + dz * dz >= threshold || vx * vx + vz * vz >= threshold;
	}

	private static void reportOnce(Entity entity, String message) {
		if (FAILED.add(entity)) ChaosLib.LOGGER.error("{} ({}); falling back to writeMultipartPositions", message, entity.getType());
	}

	/**
	 * Model units are divided by 16 to get blocks, and X position is negated. The bone is moved by
	 * its position, rotated Z then Y then X and scaled about its pivot. The full matrix and the
	 * raw pivot go to GeoTrackedBonePose.fromMatrix.
	 */
	private static void captureCpuRenderBone(GeoBone bone, Matrix4f parent, Set<String> trackedBones, Map<String, GeoTrackedBonePose> output) {
		float pivotX = bone.getPivotX() / 16.0F;
		float pivotY = bone.getPivotY() / 16.0F;
		float pivotZ = bone.getPivotZ() / 16.0F;
		Matrix4f local = new Matrix4f(parent)
			.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F)
			.translate(pivotX, pivotY, pivotZ)
			.rotateZ(bone.getRotZ())
			.rotateY(bone.getRotY())
			.rotateX(bone.getRotX())
			.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
			.translate(-pivotX, -pivotY, -pivotZ);
		if (trackedBones.contains(bone.getName())) {
			output.put(bone.getName(), GeoTrackedBonePose.fromMatrix(local, bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
		}
		for (GeoBone child : bone.getChildBones()) {
			captureCpuRenderBone(child, local, trackedBones, output);
		}
	}

	/**
	 * Each depth has its own workspace matrix, so a parent's matrix stays intact while its
	 * children reuse deeper slots. Siblings overwrite the same slot only after the previous
	 * sibling's subtree is done.
	 */
	private static void writeBoneHierarchy(GeoBone bone, Matrix4f parent, int depth, PoseWorkspace workspace, Map<String, GeoAnimationRuntime.EvaluatedBonePose> poses, Set<String> trackedBones, Map<String, GeoTrackedBonePose> output) {
		GeoAnimationRuntime.EvaluatedBonePose pose = poses.get(bone.getName());
		// Bones without an evaluated pose fall back to zero offset, their initial rotation and
		// unit scale.
		float px = pose == null ? 0.0F : pose.positionX(), py = pose == null ? 0.0F : pose.positionY(), pz = pose == null ? 0.0F : pose.positionZ();
		float rx = pose == null ? bone.getInitialRotX() : pose.rotationX(), ry = pose == null ? bone.getInitialRotY() : pose.rotationY(), rz = pose == null ? bone.getInitialRotZ() : pose.rotationZ();
		float sx = pose == null ? 1.0F : pose.scaleX(), sy = pose == null ? 1.0F : pose.scaleY(), sz = pose == null ? 1.0F : pose.scaleZ();
		float pivotX = bone.getInitialPivotX() / 16.0F, pivotY = bone.getInitialPivotY() / 16.0F, pivotZ = bone.getInitialPivotZ() / 16.0F;
		Matrix4f current = workspace.matrix(depth).set(parent)
			.translate(-px / 16.0F, py / 16.0F, pz / 16.0F)
			.translate(pivotX, pivotY, pivotZ)
			.rotateZ(rz)
			.rotateY(ry)
			.rotateX(rx)
			.scale(sx, sy, sz)
			.translate(-pivotX, -pivotY, -pivotZ);
		if (trackedBones.contains(bone.getName())) {
			// The reported position is the bone's initial pivot carried into world space. Copying
			// the reused vector and quaternion into a new pose keeps the output independent of the
			// workspace.
			Vector3f position = current.transformPosition(pivotX, pivotY, pivotZ, workspace.position);
			Quaternionf rotation = current.getNormalizedRotation(workspace.rotation).normalize();
			output.put(bone.getName(), new GeoTrackedBonePose(position.x, position.y, position.z, rotation.x, rotation.y, rotation.z, rotation.w));
			// The returns here and below unwind the recursion once the last tracked bone is
			// written.
			if (output.size() == trackedBones.size()) return;
		}
		for (GeoBone child : bone.getChildBones()) {
			writeBoneHierarchy(child, current, depth + 1, workspace, poses, trackedBones, output);
			if (output.size() == trackedBones.size()) return;
		}
	}

	/**
	 * Living entities report body rotation, which can differ from head-driven yaw; other entities
	 * use their plain yaw.
	 */
	public static float resolveBodyYaw(Entity entity) {
		return entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
	}

	private static final class PoseWorkspace {
		private final Vector3f position = new Vector3f();
		private final Quaternionf rotation = new Quaternionf();
		private Matrix4f[] matrices = new Matrix4f[16];

		/**
		 * Grows to at least depth + 1, doubling otherwise, and creates each slot's matrix only on
		 * first use.
		 */
		private Matrix4f matrix(int depth) {
			if (depth >= matrices.length) {
				matrices = Arrays.copyOf(matrices, Math.max(depth + 1, matrices.length * 2));
			}
			Matrix4f value = matrices[depth];
			if (value == null) {
				value = new Matrix4f();
				matrices[depth] = value;
			}
			return value;
		}
	}
}
