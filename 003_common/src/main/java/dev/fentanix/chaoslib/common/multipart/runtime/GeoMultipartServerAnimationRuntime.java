/*
 * Evaluates an entity's animations on the server without a renderer and turns the tracked bones
 * into world-space poses for a multipart position writer. write loads the baked model through a
 * shared cache and loads the animation data, builds an AnimationState from the entity's limb and
 * motion values, and advances the server-authoritative manager. It then evaluates bone poses and
 * walks the bone tree from a root transform built from position, body yaw and pitch. Asset or
 * precondition failures are logged once per entity and return false. A per-thread workspace reuses
 * one matrix per tree depth, and a second path captures poses from the bones' live render state.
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

public final class GeoMultipartServerAnimationRuntime {

    /**
     * Limb value above which the entity counts as moving, whatever its displacement or velocity.
     */
    private static final float MOTION_ANIM_THRESHOLD = 0.015F;
    /**
     * Entities already reported by reportOnce; weak keys let unloaded entities drop out without
     * explicit removal.
     */
    private static final Set<Entity> FAILED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-thread scratch matrices and vectors, so pose building allocates almost nothing per call
     * and threads never share a workspace.
     */
    private static final ThreadLocal<PoseWorkspace> WORKSPACE = ThreadLocal.withInitial(PoseWorkspace::new);
    /**
     * Shared by every call, so a model and its posed-bone lookup are resolved once per resource
     * rather than per entity.
     */
    private static final GeoMultipartModelCache CACHE = new GeoMultipartModelCache();

    private GeoMultipartServerAnimationRuntime() {
    }

    /**
     * Returns false, without touching the writer, when the entity is not a GeoAnimatable, is not
     * in a ServerLevel, lacks either resource, or its assets fail to load. Otherwise it returns
     * true after handing the writer the new poses.
     */
    public static boolean write(Entity entity, GeoMultipartEntity multipart, GeoMultipartPositionWriter<?> writer) {
        ResourceLocation modelResource = multipart.getMultipartModelResource();
        ResourceLocation animationResource = multipart.getMultipartAnimationResource();
        if (!(entity instanceof GeoAnimatable animatable)
                || !(entity.m_9236_() instanceof ServerLevel level)
                || modelResource == null
                || animationResource == null) {
            reportOnce(entity, "SERVER_ANIMATION requires a server-side GeoAnimatable with model and animation resources");
            return false;
        }

        ResourceManager resources = level.m_7654_().m_177941_();
        BakedGeoModel model;
        GeoAnimationData animations;
        // Only RuntimeException is caught, so a load failure leads to the same logged false result
        // as a missing resource.
        try {
            model = CACHE.loadModel(modelResource, resources);
            animations = GeoAnimationLoader.load(animationResource, resources);
        } catch (RuntimeException exception) {
            reportOnce(entity, "Failed to load headless multipart assets " + modelResource + " / " + animationResource);
            return false;
        }

        // The manager must process this state before evaluation, because evaluateBonePoses reads
        // its playback controllers and the state's animation tick.
        AnimationState animationState = createAnimationState(animatable, entity);
        AnimatableManager manager = animatable.getAnimatableInstanceCache().getManager(
                AnimationRuntimeSide.SERVER_AUTHORITATIVE);
        manager.process(animationState);
        Set<String> trackedBones = multipart.getTrackedBones();
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated = GeoAnimationRuntime.evaluateBonePoses(
                animations,
                manager.getPlaybackControllers(),
                animationState.getAnimationTick(),
                animationState,
                model::getBone,
                CACHE.posedBones(modelResource, model, trackedBones));
        writer.setPoses(buildWorldPoses(
                model,
                evaluated,
                trackedBones,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                resolveBodyYaw(entity),
                multipart.getMultipartRootPitchDegrees()));
        return true;
    }

    /**
     * Same as the full overload with a root pitch of zero.
     */
    public static Map<String, GeoTrackedBonePose> buildWorldPoses(
            BakedGeoModel model,
            Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated,
            Set<String> trackedBones,
            double entityX,
            double entityY,
            double entityZ,
            float entityYaw) {
        return buildWorldPoses(model, evaluated, trackedBones, entityX, entityY, entityZ, entityYaw, 0.0F);
    }

    public static Map<String, GeoTrackedBonePose> buildWorldPoses(
            BakedGeoModel model,
            Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated,
            Set<String> trackedBones,
            double entityX,
            double entityY,
            double entityZ,
            float entityYaw,
            float rootPitchDegrees) {
        // Presized to the tracked count. Insertion order follows the depth-first walk, not the
        // order of trackedBones.
        LinkedHashMap<String, GeoTrackedBonePose> result = new LinkedHashMap<>(trackedBones.size());
        buildWorldPosesInto(model, evaluated, trackedBones, entityX, entityY, entityZ, entityYaw, rootPitchDegrees, result);
        return result;
    }

    /**
     * Resets the whole model first, so bones missing from the map keep their reset values. Names
     * with no matching bone are skipped silently.
     */
    public static void applyEvaluatedPoseToModel(BakedGeoModel model, Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated) {
        model.resetPose();
        for (Map.Entry<String, GeoAnimationRuntime.EvaluatedBonePose> entry : evaluated.entrySet()) {
            GeoBone bone = (GeoBone) model.getBone(entry.getKey()).orElse(null);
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
     * Unlike buildWorldPoses, reads each bone's current position, rotation and scale, for example
     * after applyEvaluatedPoseToModel. It walks the whole tree with no early stop and returns an
     * unmodifiable copy.
     */
    public static Map<String, GeoTrackedBonePose> captureCpuRenderWorldPoses(
            BakedGeoModel model,
            Set<String> trackedBones,
            double entityX,
            double entityY,
            double entityZ,
            float entityYaw) {
        LinkedHashMap<String, GeoTrackedBonePose> result = new LinkedHashMap<>();
        Matrix4f root = rootTransform(entityX, entityY, entityZ, entityYaw);
        for (dev.fentanix.chaoslib.common.cache.object.GeoBone bone : model.topLevelBones()) {
            captureCpuRenderBone(bone, root, trackedBones, result);
        }
        return Map.copyOf(result);
    }

    public static Matrix4f rootTransform(double entityX, double entityY, double entityZ, float entityYaw) {
        return rootTransform(entityX, entityY, entityZ, entityYaw, 0.0F);
    }

    /**
     * Translates to the entity position, then rotates about Y by 180 minus yaw degrees, then about
     * X by the pitch. For example, yaw 90 gives a 90° Y turn and yaw 0 gives 180°.
     */
    public static Matrix4f rootTransform(double entityX, double entityY, double entityZ, float entityYaw, float rootPitchDegrees) {
        return new Matrix4f()
                .translation((float) entityX, (float) entityY, (float) entityZ)
                .rotateY((float) Math.toRadians(180.0F - entityYaw))
                .rotateX((float) Math.toRadians(rootPitchDegrees));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static AnimationState createAnimationState(GeoAnimatable animatable, Entity entity) {
        if (entity instanceof LivingEntity living) {
            float pos = Math.min(living.f_267362_.m_267711_(0.0F), 1.0F);
            float rawSpeed = living.f_267362_.m_267590_(0.0F);
            float speed = living.m_6162_() ? rawSpeed * 3.0F : rawSpeed;
            return new AnimationState(animatable, speed, pos, 0.0F, isMoving(entity, pos));
        }
        return new AnimationState(animatable, 0.0F);
    }

    /**
     * Any one test is enough to count as moving: the passed limb value, horizontal displacement
     * since the previous tick, or horizontal velocity. Squared lengths are compared with the
     * threshold; for example, dx = dz = 0.01 gives 0.0002, which is below it.
     */
    private static boolean isMoving(Entity entity, float limbSpeed) {
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        double vx = entity.m_20184_().f_82479_;
        double vz = entity.m_20184_().f_82481_;
        double threshold = 0.00022499999613501132;
        return Math.abs(limbSpeed) > MOTION_ANIM_THRESHOLD
                || dx * dx + dz * dz >= threshold
                || vx * vx + vz * vz >= threshold;
    }

    /**
     * Set.add returns false for an entity already present, so each entity instance is logged at
     * most once while it stays referenced.
     */
    private static void reportOnce(Entity entity, String message) {
        if (FAILED.add(entity)) {
            ChaosLib.LOGGER.error("{} ({}); falling back to writeMultipartPositions", message, entity.m_6095_());
        }
    }

    /**
     * Model units are divided by 16, and X position is negated. The bone moves by its offset,
     * moves to its pivot, rotates Z then Y then X, scales, and moves back, so rotation and scale
     * happen about the pivot. Children get this bone's world matrix as their parent.
     */
    private static void captureCpuRenderBone(
            dev.fentanix.chaoslib.common.cache.object.GeoBone bone,
            Matrix4f parent,
            Set<String> trackedBones,
            Map<String, GeoTrackedBonePose> result) {
        float pivotX = bone.getPivotX() / 16.0F;
        float pivotY = bone.getPivotY() / 16.0F;
        float pivotZ = bone.getPivotZ() / 16.0F;
        Matrix4f world = new Matrix4f(parent)
                .translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F)
                .translate(pivotX, pivotY, pivotZ)
                .rotateZ(bone.getRotZ())
                .rotateY(bone.getRotY())
                .rotateX(bone.getRotX())
                .scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                .translate(-pivotX, -pivotY, -pivotZ);
        if (trackedBones.contains(bone.getName())) {
            result.put(bone.getName(), GeoTrackedBonePose.fromMatrix(
                    world, bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
        }
        for (dev.fentanix.chaoslib.common.cache.object.GeoBone child : bone.getChildBones()) {
            captureCpuRenderBone(child, world, trackedBones, result);
        }
    }

    /**
     * A bone absent from the evaluated map falls back to zero offset, its initial rotation and
     * unit scale. Pivots come from the initial values, not the bone's current ones.
     */
    private static void writeBoneHierarchy(
            dev.fentanix.chaoslib.common.cache.object.GeoBone bone,
            Matrix4f parentMatrix,
            int depth,
            PoseWorkspace workspace,
            Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated,
            Set<String> trackedBones,
            Map<String, GeoTrackedBonePose> result) {
        GeoAnimationRuntime.EvaluatedBonePose pose = evaluated.get(bone.getName());
        float posX = pose == null ? 0.0F : pose.positionX();
        float posY = pose == null ? 0.0F : pose.positionY();
        float posZ = pose == null ? 0.0F : pose.positionZ();
        float rotX = pose == null ? bone.getInitialRotX() : pose.rotationX();
        float rotY = pose == null ? bone.getInitialRotY() : pose.rotationY();
        float rotZ = pose == null ? bone.getInitialRotZ() : pose.rotationZ();
        float scaleX = pose == null ? 1.0F : pose.scaleX();
        float scaleY = pose == null ? 1.0F : pose.scaleY();
        float scaleZ = pose == null ? 1.0F : pose.scaleZ();

        float pivotX = bone.getInitialPivotX() / 16.0F;
        float pivotY = bone.getInitialPivotY() / 16.0F;
        float pivotZ = bone.getInitialPivotZ() / 16.0F;
        // Each depth has its own slot. A parent's matrix at depth - 1 stays intact while its
        // children overwrite depth. Siblings reuse the same slot only after the previous sibling's
        // subtree has finished.
        Matrix4f world = workspace.matrix(depth)
                .set(parentMatrix)
                .translate(-posX / 16.0F, posY / 16.0F, posZ / 16.0F)
                .translate(pivotX, pivotY, pivotZ)
                .rotateZ(rotZ)
                .rotateY(rotY)
                .rotateX(rotX)
                .scale(scaleX, scaleY, scaleZ)
                .translate(-pivotX, -pivotY, -pivotZ);

        if (trackedBones.contains(bone.getName())) {
            // The bone's world position is its pivot carried through the world matrix. The shared
            // vector and quaternion are reused, so their components are copied into the new pose
            // right away.
            Vector3f position = world.transformPosition(pivotX, pivotY, pivotZ, workspace.position);
            Quaternionf rotation = world.getNormalizedRotation(workspace.rotation).normalize();
            result.put(bone.getName(), new GeoTrackedBonePose(
                    position.x, position.y, position.z,
                    rotation.x, rotation.y, rotation.z, rotation.w));
            // Stops once every tracked name has a pose. If a tracked name is not in the model, the
            // count is never reached and the whole tree is walked.
            if (result.size() == trackedBones.size()) {
                return;
            }
        }

        for (dev.fentanix.chaoslib.common.cache.object.GeoBone child : bone.getChildBones()) {
            writeBoneHierarchy(child, world, depth + 1, workspace, evaluated, trackedBones, result);
            if (result.size() == trackedBones.size()) {
                return;
            }
        }
    }

    /**
     * Clears result first, so an empty tracked set yields an empty map. The root takes slot 0 and
     * top-level bones start at depth 1. It repeats the rootTransform math in a reused matrix
     * instead of allocating one.
     */
    static void buildWorldPosesInto(
            BakedGeoModel model,
            Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated,
            Set<String> trackedBones,
            double entityX,
            double entityY,
            double entityZ,
            float entityYaw,
            float rootPitchDegrees,
            Map<String, GeoTrackedBonePose> result) {
        // Clearing up front also ensures that a caller reusing the map never keeps poses from an
        // earlier call.
        result.clear();
        if (trackedBones.isEmpty()) {
            return;
        }
        PoseWorkspace workspace = WORKSPACE.get();
        Matrix4f root = workspace.matrix(0)
                .translation((float) entityX, (float) entityY, (float) entityZ)
                .rotateY((float) Math.toRadians(180.0F - entityYaw))
                .rotateX((float) Math.toRadians(rootPitchDegrees));
        for (dev.fentanix.chaoslib.common.cache.object.GeoBone bone : model.topLevelBones()) {
            writeBoneHierarchy(bone, root, 1, workspace, evaluated, trackedBones, result);
            // The same early stop as inside the walk, so no further top-level trees are visited
            // once all poses are found.
            if (result.size() == trackedBones.size()) {
                break;
            }
        }
    }

    /**
     * Living entities use f_20883_, and other entities use m_146908_.
     */
    public static float resolveBodyYaw(Entity entity) {
        return entity instanceof LivingEntity living ? living.f_20883_ : entity.m_146908_();
    }

    private static final class PoseWorkspace {
        private final Vector3f position = new Vector3f();
        private final Quaternionf rotation = new Quaternionf();
        private Matrix4f[] matrices = new Matrix4f[16];

        /**
         * Grows to at least depth + 1 and usually to double the length; with length 16, depth 16
         * gives max(17, 32) = 32. Slots are created lazily and then reused.
         */
        private Matrix4f matrix(int depth) {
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
}
