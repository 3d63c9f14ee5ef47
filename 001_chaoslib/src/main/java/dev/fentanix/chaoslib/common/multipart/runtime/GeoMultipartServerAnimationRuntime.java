/*
 * Turns a multipart entity's server-side animation into world-space poses for its tracked bones
 * and hands them to a position writer. write loads the baked model and animation data, runs the
 * entity's SERVER_AUTHORITATIVE animation manager, and samples bone poses through
 * GeoAnimationRuntime. buildWorldPoses then folds those poses down the bone tree from a root
 * matrix built from the entity's coordinates, body yaw and root pitch. The fold reuses per-thread
 * scratch matrices, one per tree depth, and stops as soon as every tracked bone has a pose.
 * captureCpuRenderWorldPoses does the same fold from the bones' current mutable state, which
 * applyEvaluatedPoseToModel can set.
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

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3300;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Headless manager-owned multipart animation path.
 *
 * <p>{@link GeoAnimationRuntime} samples baked animations into
 * {@link GeoAnimationRuntime.EvaluatedBonePose} values, then the pose is
 * folded through the model chain from the root transform. Procedural runtime
 * bone transforms are not applied here.</p>
 */
public final class GeoMultipartServerAnimationRuntime {
	/**
	 * Used directly against limbSwingAmount and squared (0.015 × 0.015 = 0.000225) against squared
	 * horizontal deltas in isMoving.
	 */
	private static final float MOTION_ANIM_THRESHOLD = 0.015F;
	/**
	 * Weak-keyed set of entities already logged by reportOnce, so each entity's failure is logged
	 * at most once and entries do not keep entities alive.
	 */
	private static final Set<class_1297> FAILED = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Per-thread scratch matrices and vectors, so concurrent callers of buildWorldPosesInto never
	 * share mutable JOML objects.
	 */
	private static final ThreadLocal<PoseWorkspace> WORKSPACE = ThreadLocal.withInitial(PoseWorkspace::new);
	/**
	 * One model cache shared by all entities and calls.
	 */
	private static final GeoMultipartModelCache CACHE = new GeoMultipartModelCache();

	private GeoMultipartServerAnimationRuntime() {
	}

	/**
	 * Returns false after a one-time log when a precondition or asset load fails; on success it
	 * calls writer.setPoses once and returns true.
	 */
	public static boolean write(class_1297 entity, GeoMultipartEntity multipart, GeoMultipartPositionWriter<?> writer) {
		class_2960 modelResource = multipart.getMultipartModelResource();
		class_2960 animationResource = multipart.getMultipartAnimationResource();

		// All four conditions must hold, and the class_3218 level is needed below to reach the
		// resource manager.
		if (!(entity instanceof GeoAnimatable animatable)
				|| !(entity.method_37908() instanceof class_3218 level)
				|| modelResource == null
				|| animationResource == null) {
			reportOnce(entity, "SERVER_ANIMATION requires a server-side GeoAnimatable with model and animation resources");
			return false;
		}

		class_3300 resources = level.method_8503().method_34864();
		BakedGeoModel model;
		GeoAnimationData animations;
		// Only RuntimeException is caught here, so any other throwable from loading propagates to
		// the caller.
		try {
			model = CACHE.loadModel(modelResource, resources);
			animations = GeoAnimationLoader.load(animationResource, resources);
		} catch (RuntimeException ex) {
			reportOnce(entity, "Failed to load headless multipart assets " + modelResource + " / " + animationResource);
			return false;
		}

		AnimationState state = createAnimationState(animatable, entity);
		AnimatableManager<?> manager = animatable.getAnimatableInstanceCache()
				.getManager(AnimationRuntimeSide.SERVER_AUTHORITATIVE);
		// process runs before sampling, and the sampling then reads this same state and the
		// manager's playback controllers.
		manager.process(state);

		Set<String> trackedBones = multipart.getTrackedBones();
		Map<String, GeoAnimationRuntime.EvaluatedBonePose> poses = GeoAnimationRuntime.evaluateBonePoses(
				animations,
				manager.getPlaybackControllers(),
				state.getAnimationTick(),
				state,
				model::getBone,
				CACHE.posedBones(modelResource, model, trackedBones));

		Map<String, GeoTrackedBonePose> worldPoses = buildWorldPoses(
				model, poses, trackedBones,
				entity.method_23317(),
				entity.method_23318(),
				entity.method_23321(),
				resolveBodyYaw(entity),
				multipart.getMultipartRootPitchDegrees());
		writer.setPoses(worldPoses);
		return true;
	}

	/**
	 * Same as the full overload with a root pitch of 0.
	 */
	public static Map<String, GeoTrackedBonePose> buildWorldPoses(
			BakedGeoModel model,
			Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPose,
			Set<String> trackedBones,
			double entityX,
			double entityY,
			double entityZ,
			float bodyYaw) {
		return buildWorldPoses(model, evaluatedPose, trackedBones, entityX, entityY, entityZ, bodyYaw, 0.0F);
	}

	/**
	 * Returns a fresh LinkedHashMap whose insertion order follows the depth-first bone walk and
	 * holds only tracked bones found in the model.
	 */
	public static Map<String, GeoTrackedBonePose> buildWorldPoses(
			BakedGeoModel model,
			Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPose,
			Set<String> trackedBones,
			double entityX,
			double entityY,
			double entityZ,
			float bodyYaw,
			float rootPitchDegrees) {
		LinkedHashMap<String, GeoTrackedBonePose> poses = new LinkedHashMap<>(trackedBones.size());
		buildWorldPosesInto(model, evaluatedPose, trackedBones, entityX, entityY, entityZ, bodyYaw, rootPitchDegrees, poses);
		return poses;
	}

	/**
	 * Fills out in place, clearing it first. Bones not reached before every tracked name is found
	 * are never visited.
	 */
	static void buildWorldPosesInto(
			BakedGeoModel model,
			Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPose,
			Set<String> trackedBones,
			double entityX,
			double entityY,
			double entityZ,
			float bodyYaw,
			float rootPitchDegrees,
			Map<String, GeoTrackedBonePose> out) {
		out.clear();
		// With nothing tracked, out is left empty and no matrix work is done.
		if (trackedBones.isEmpty()) {
			return;
		}

		PoseWorkspace workspace = WORKSPACE.get();
		// Workspace slot 0 holds the root, so top-level bones start at depth 1. For example,
		// bodyYaw 90 gives a Y rotation of 90 degrees, and bodyYaw 180 gives none.
		Matrix4f root = workspace.matrix(0)
				.translation((float) entityX, (float) entityY, (float) entityZ)
				.rotateY((float) Math.toRadians(180.0F - bodyYaw))
				.rotateX((float) Math.toRadians(rootPitchDegrees));
		for (GeoBone bone : model.topLevelBones()) {
			writeBoneHierarchy(bone, root, 1, workspace, evaluatedPose, trackedBones, out);
			// Once every tracked bone has been written, the remaining top-level bones are skipped.
			// If a tracked name is absent from the model, the size never matches and the whole
			// tree is walked.
			if (out.size() == trackedBones.size()) {
				return;
			}
		}
	}

	/**
	 * Mutating entry point that writes the evaluated pose onto the model's bones.
	 * Do not use this for thread-safe headless sync.
	 */
	public static void applyEvaluatedPoseToModel(BakedGeoModel model, Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPose) {
		// The reset comes first so that bones absent from evaluatedPose are restored rather than
		// keeping a previous pose.
		model.resetPose();
		for (Map.Entry<String, GeoAnimationRuntime.EvaluatedBonePose> entry : evaluatedPose.entrySet()) {
			// Pose entries naming bones the model lacks are ignored.
			GeoBone bone = model.getBone(entry.getKey()).orElse(null);
			if (bone == null) {
				continue;
			}
			GeoAnimationRuntime.EvaluatedBonePose pose = entry.getValue();
			bone.setPosX(pose.positionX());
			bone.setPosY(pose.positionY());
			bone.setPosZ(pose.positionZ());
			bone.setRotX(pose.rotationX());
			bone.setRotY(pose.rotationY());
			bone.setRotZ(pose.rotationZ());
			bone.setScaleX(pose.scaleX());
			bone.setScaleY(pose.scaleY());
			bone.setScaleZ(pose.scaleZ());
		}
	}

	/**
	 * Captures the world poses of the tracked bones from the model's current
	 * bone state, following the CPU-render hierarchy.
	 */
	public static Map<String, GeoTrackedBonePose> captureCpuRenderWorldPoses(
			BakedGeoModel model,
			Set<String> trackedBones,
			double entityX,
			double entityY,
			double entityZ,
			float bodyYaw) {
		// Unlike buildWorldPoses, this reads the bones' current position, rotation and pivot,
		// allocates a matrix per bone and always walks the whole tree.
		LinkedHashMap<String, GeoTrackedBonePose> poses = new LinkedHashMap<>();
		Matrix4f root = rootTransform(entityX, entityY, entityZ, bodyYaw);
		for (GeoBone bone : model.topLevelBones()) {
			captureCpuRenderBone(bone, root, trackedBones, poses);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the walk
		// order is not kept.
		return Map.copyOf(poses);
	}

	public static Matrix4f rootTransform(double entityX, double entityY, double entityZ, float bodyYaw) {
		return rootTransform(entityX, entityY, entityZ, bodyYaw, 0.0F);
	}

	/**
	 * Allocating counterpart of the root built in buildWorldPosesInto, using the same translate,
	 * Y-rotate and X-rotate order.
	 */
	public static Matrix4f rootTransform(double entityX, double entityY, double entityZ, float bodyYaw, float rootPitchDegrees) {
		return new Matrix4f()
				.translation((float) entityX, (float) entityY, (float) entityZ)
				.rotateY((float) Math.toRadians(180.0F - bodyYaw))
				.rotateX((float) Math.toRadians(rootPitchDegrees));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	static AnimationState createAnimationState(GeoAnimatable animatable, class_1297 entity) {
		if (entity instanceof class_1309 livingEntity) {
			// The limb swing amount is capped at 1.
			float limbSwingAmount = Math.min(livingEntity.field_42108.method_48570(0), 1.0F);
			float limbSwing = livingEntity.field_42108.method_48572(0);
			if (livingEntity.method_6109()) {
				limbSwing *= 3.0F;
			}
			return new AnimationState(animatable, limbSwing, limbSwingAmount, 0, isMoving(entity, limbSwingAmount));
		}
		// Entities that are not class_1309 get a state without limb swing or a moving flag.
		return new AnimationState(animatable, 0.0F);
	}

	/**
	 * Counts as moving if any one of three signals passes. For example, dx = 0.01 and dz = 0.012
	 * give 0.000244 ≥ 0.000225, which is moving even when limbSwingAmount is 0.
	 */
	private static boolean isMoving(class_1297 entity, float limbSwingAmount) {
		double dx = entity.method_23317() - entity.field_6014;
		double dz = entity.method_23321() - entity.field_5969;
		double velocityX = entity.method_18798().field_1352;
		double velocityZ = entity.method_18798().field_1350;
		double threshold = MOTION_ANIM_THRESHOLD * MOTION_ANIM_THRESHOLD;
		return Math.abs(limbSwingAmount) > MOTION_ANIM_THRESHOLD
				|| dx * dx + dz * dz >= threshold
				|| velocityX * velocityX + velocityZ * velocityZ >= threshold;
	}

	private static void reportOnce(class_1297 entity, String message) {
		if (FAILED.add(entity)) {
			ChaosLib.LOGGER.error("{} ({}); falling back to writeMultipartPositions", message, entity.method_5864());
		}
	}

	private static void captureCpuRenderBone(GeoBone bone, Matrix4f parentMatrix, Set<String> trackedBones,
											 Map<String, GeoTrackedBonePose> out) {
		// Pivots and positions are divided by 16 to turn model units into the matrix's units.
		float px = bone.getPivotX() / 16.0F;
		float py = bone.getPivotY() / 16.0F;
		float pz = bone.getPivotZ() / 16.0F;
		// The X position is negated and rotations apply in Z, Y, X order about the pivot, matching
		// writeBoneHierarchy.
		Matrix4f localMatrix = new Matrix4f(parentMatrix)
				.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F)
				.translate(px, py, pz)
				.rotateZ(bone.getRotZ())
				.rotateY(bone.getRotY())
				.rotateX(bone.getRotX())
				.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
				.translate(-px, -py, -pz);
		if (trackedBones.contains(bone.getName())) {
			out.put(bone.getName(), GeoTrackedBonePose.fromMatrix(
					localMatrix, bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
		}
		for (GeoBone child : bone.getChildBones()) {
			captureCpuRenderBone(child, localMatrix, trackedBones, out);
		}
	}

	/**
	 * Writes this bone's matrix into workspace slot depth. That is sound because an ancestor's
	 * slot at a lower depth is never overwritten while its descendants are visited; only siblings
	 * share a slot.
	 */
	private static void writeBoneHierarchy(GeoBone bone, Matrix4f parentMatrix, int depth, PoseWorkspace workspace,
										   Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluatedPose,
										   Set<String> trackedBones,
										   Map<String, GeoTrackedBonePose> out) {
		// A bone with no evaluated pose falls back to zero offset, its initial rotation and unit
		// scale.
		GeoAnimationRuntime.EvaluatedBonePose evaluated = evaluatedPose.get(bone.getName());
		float posX = evaluated == null ? 0.0F : evaluated.positionX();
		float posY = evaluated == null ? 0.0F : evaluated.positionY();
		float posZ = evaluated == null ? 0.0F : evaluated.positionZ();
		float rotX = evaluated == null ? bone.getInitialRotX() : evaluated.rotationX();
		float rotY = evaluated == null ? bone.getInitialRotY() : evaluated.rotationY();
		float rotZ = evaluated == null ? bone.getInitialRotZ() : evaluated.rotationZ();
		float scaleX = evaluated == null ? 1.0F : evaluated.scaleX();
		float scaleY = evaluated == null ? 1.0F : evaluated.scaleY();
		float scaleZ = evaluated == null ? 1.0F : evaluated.scaleZ();

		// Initial pivots are used, not the current ones, so any mutation by
		// applyEvaluatedPoseToModel does not affect this path.
		float px = bone.getInitialPivotX() / 16.0F;
		float py = bone.getInitialPivotY() / 16.0F;
		float pz = bone.getInitialPivotZ() / 16.0F;
		Matrix4f localMatrix = workspace.matrix(depth).set(parentMatrix)
				.translate(-posX / 16.0F, posY / 16.0F, posZ / 16.0F)
				.translate(px, py, pz)
				.rotateZ(rotZ)
				.rotateY(rotY)
				.rotateX(rotX)
				.scale(scaleX, scaleY, scaleZ)
				.translate(-px, -py, -pz);

		if (trackedBones.contains(bone.getName())) {
			// The world position is the bone's pivot point run through its matrix. The rotation is
			// extracted normalized and normalized again before its components are copied into the
			// pose.
			Vector3f position = localMatrix.transformPosition(px, py, pz, workspace.position);
			Quaternionf rotation = localMatrix.getNormalizedRotation(workspace.rotation).normalize();
			out.put(bone.getName(), new GeoTrackedBonePose(
					position.x, position.y, position.z,
					rotation.x, rotation.y, rotation.z, rotation.w));
			// Returning here skips this bone's children once the last tracked bone is found, and
			// each caller up the recursion makes the same check.
			if (out.size() == trackedBones.size()) {
				return;
			}
		}

		for (GeoBone child : bone.getChildBones()) {
			writeBoneHierarchy(child, localMatrix, depth + 1, workspace, evaluatedPose, trackedBones, out);
			if (out.size() == trackedBones.size()) {
				return;
			}
		}
	}

	/**
	 * Scratch objects for one thread: a growable array indexed by tree depth, plus one position
	 * vector and one quaternion reused for every tracked bone.
	 */
	private static final class PoseWorkspace {
		private final Vector3f position = new Vector3f();
		private final Quaternionf rotation = new Quaternionf();
		private Matrix4f[] matrices = new Matrix4f[16];

		private Matrix4f matrix(int depth) {
			// The array grows to the larger of depth+1 and double its length; for example, depth
			// 16 on a 16-slot array grows it to 32. Slots are filled lazily.
			if (depth >= matrices.length) {
				matrices = Arrays.copyOf(matrices, Math.max(depth + 1, matrices.length * 2));
			}
			Matrix4f matrix = matrices[depth];
			if (matrix == null) {
				matrix = new Matrix4f();
				matrices[depth] = matrix;
			}
			return matrix;
		}
	}

	/**
	 * class_1309 entities use field_6283, and any other entity uses method_36454().
	 */
	public static float resolveBodyYaw(class_1297 entity) {
		return entity instanceof class_1309 living ? living.field_6283 : entity.method_36454();
	}
}
