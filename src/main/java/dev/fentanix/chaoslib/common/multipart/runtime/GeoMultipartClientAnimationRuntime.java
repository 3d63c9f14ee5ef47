/*
 * Predicts tracked-bone world poses for a multipart entity on the client by running its animation
 * controllers locally. The results go to the client pose store. evaluate loads the model through a
 * shared GeoMultipartModelCache and the animations through the loader. It then processes the
 * manager for the client-predicted hitbox side, evaluates only the bones leading to tracked bones,
 * and converts them to world space with the server runtime's helpers. Asset load failures are
 * logged once per entity and produce no prediction.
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

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@ClientOnly
public final class GeoMultipartClientAnimationRuntime {
    /**
     * Backed by a WeakHashMap, so a failed entity is remembered only while something else still
     * references it.
     */
    private static final Set<Entity> FAILED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final GeoMultipartModelCache CACHE = new GeoMultipartModelCache();
    private static final ThreadLocal<Object2ObjectOpenHashMap<String, GeoTrackedBonePose>> WORLD_POSES =
            ThreadLocal.withInitial(Object2ObjectOpenHashMap::new);

    private GeoMultipartClientAnimationRuntime() {
    }

    /** Drops the models read so far; the next prediction reads them again. */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Predicts tracked-bone poses for the entity on the client and hands them to the client pose store.
     */
    public static void predict(Entity entity, GeoMultipartEntity multipart) {
        var poses = evaluate(entity, multipart);
        // A null result means the entity is not animatable, lacks a resource, or failed to load
        // its assets; in those cases, and when no pose was built, the store keeps what it had.
        if (poses != null && !poses.isEmpty()) {
            GeoMultipartClientPoseStore.updatePredicted(entity, poses);
        }
    }

    private static Map<String, GeoTrackedBonePose> evaluate(Entity entity, GeoMultipartEntity multipart) {
        ResourceLocation modelResource = multipart.getMultipartModelResource();
        ResourceLocation animationResource = multipart.getMultipartAnimationResource();
        // The entity itself must be a GeoAnimatable, because its instance cache supplies the
        // manager and controllers used below.
        if (!(entity instanceof GeoAnimatable animatable) || modelResource == null || animationResource == null) {
            return null;
        }

        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
        BakedGeoModel model;
        GeoAnimationData animations;
        try {
            model = CACHE.loadModel(modelResource, resourceManager);
            animations = GeoAnimationLoader.load(animationResource, resourceManager);
        } catch (RuntimeException exception) {
            // A missing or malformed optional predictor must not affect authoritative parts.
            reportOnce(entity, "Failed to load client-side multipart prediction assets "
                    + modelResource + " / " + animationResource);
            return null;
        }

        var animationState = GeoMultipartServerAnimationRuntime.createAnimationState(animatable, entity);
        AnimatableManager manager = animatable.getAnimatableInstanceCache()
                .getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX);
        manager.process(animationState);
        var trackedBones = multipart.getTrackedBones();
        // Only bones returned by posedBones are evaluated, meaning the tracked bones and their
        // ancestors; bones off those paths are skipped.
        var evaluatedPoses = GeoAnimationRuntime.evaluateBonePosesTransient(
                animations,
                manager.getPlaybackControllers(),
                animationState.getAnimationTick(),
                animationState,
                model::getBone,
                CACHE.posedBones(modelResource, model, trackedBones)
        );
        // Per-thread map, reused on every call and filled with world-space poses.
        var poses = WORLD_POSES.get();
        // Builds world-space poses from the entity position, its resolved body yaw and the
        // multipart root pitch.
        GeoMultipartServerAnimationRuntime.buildWorldPosesInto(
                model,
                evaluatedPoses,
                trackedBones,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity),
                multipart.getMultipartRootPitchDegrees(),
                poses
        );
        // The caller receives the per-thread map itself, so its contents hold only until the next
        // evaluate on this thread.
        return poses;
    }

    private static void reportOnce(Entity entity, String message) {
        // add returns false for an entity already in the set, so later failures for it log
        // nothing.
        if (FAILED.add(entity)) {
            ChaosLib.LOGGER.error("{} ({}); using authoritative multipart poses", message, entity.getType());
        }
    }
}
