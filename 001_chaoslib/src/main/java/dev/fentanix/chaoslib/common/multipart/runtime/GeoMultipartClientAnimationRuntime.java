/*
 * Computes world-space poses for a multipart entity's tracked bones on the client and hands them
 * to GeoMultipartClientPoseStore as predicted poses. predict calls evaluate, which loads the model
 * through the shared GeoMultipartModelCache and loads the animation data. It then advances the
 * entity's CLIENT_PREDICTED_HITBOX animation manager and evaluates only the bones that affect
 * tracked bones. Finally it converts them to world poses using the entity's position, body yaw and
 * root pitch. When asset loading fails, the error is logged once per entity and no poses are
 * produced.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;
import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

@ClientOnly
public final class GeoMultipartClientAnimationRuntime {
    /**
     * A weak set of entities whose failure was already logged, so entries do not keep entities
     * alive and each entity is logged at most once while it stays in the set.
     */
    private static final Set<class_1297> FAILED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final GeoMultipartModelCache CACHE = new GeoMultipartModelCache();
    /**
     * A per-thread output buffer that every evaluation on that thread reuses.
     */
    private static final ThreadLocal<Object2ObjectOpenHashMap<String, GeoTrackedBonePose>> WORLD_POSES =
            ThreadLocal.withInitial(Object2ObjectOpenHashMap::new);

    private GeoMultipartClientAnimationRuntime() {}

    /**
     * Evaluates the entity's tracked bone poses on the client and stores them as predicted poses.
     */
    public static void predict(class_1297 entity, GeoMultipartEntity multipart) {
        Map<String, GeoTrackedBonePose> poses = evaluate(entity, multipart);
        // Null results (unsupported entity, missing resources or a failed load) and empty results
        // leave the stored predicted poses untouched.
        if (poses != null && !poses.isEmpty()) {
            GeoMultipartClientPoseStore.updatePredicted(entity, poses);
        }
    }

    private static Map<String, GeoTrackedBonePose> evaluate(class_1297 entity, GeoMultipartEntity multipart) {
        class_2960 modelResource = multipart.getMultipartModelResource();
        class_2960 animationResource = multipart.getMultipartAnimationResource();
        if (!(entity instanceof GeoAnimatable animatable)
                || modelResource == null || animationResource == null) {
            return null;
        }

        class_3300 resourceManager = class_310.method_1551().method_1478();
        BakedGeoModel model;
        GeoAnimationData animations;
        try {
            // Loading the model first lets the cache drop its stored models and bone sets when the
            // resource manager has changed, before posedBones is consulted below.
            model = CACHE.loadModel(modelResource, resourceManager);
            animations = GeoAnimationLoader.load(animationResource, resourceManager);
        } catch (RuntimeException exception) {
            reportOnce(entity, "Failed to load client-side multipart prediction assets "
                    + modelResource + " / " + animationResource);
            return null;
        }

        AnimationState animationState = GeoMultipartServerAnimationRuntime
                .createAnimationState(animatable, entity);
        AnimatableManager manager = animatable.getAnimatableInstanceCache()
                .getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX);
        // The manager is processed before evaluation so its playback controllers reflect the
        // current animation state.
        manager.process(animationState);
        Set<String> trackedBones = multipart.getTrackedBones();
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated = GeoAnimationRuntime
                .evaluateBonePosesTransient(
                animations,
                manager.getPlaybackControllers(),
                animationState.getAnimationTick(),
                animationState,
                model::getBone,
                CACHE.posedBones(modelResource, model, trackedBones));
        Object2ObjectOpenHashMap<String, GeoTrackedBonePose> worldPoses = WORLD_POSES.get();
        GeoMultipartServerAnimationRuntime.buildWorldPosesInto(model,
                evaluated,
                trackedBones,
                entity.method_23317(),
                entity.method_23318(),
                entity.method_23321(),
                GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity),
                multipart.getMultipartRootPitchDegrees(),
                worldPoses);
        // Returns the thread-local buffer itself, not a copy, so the next evaluation on the same
        // thread overwrites its contents.
        return worldPoses;
    }

    private static void reportOnce(class_1297 entity, String message) {
        if (FAILED.add(entity)) {
            ChaosLib.LOGGER.error("{} ({}); using authoritative multipart poses",
                    message, entity.method_5864());
        }
    }
}
