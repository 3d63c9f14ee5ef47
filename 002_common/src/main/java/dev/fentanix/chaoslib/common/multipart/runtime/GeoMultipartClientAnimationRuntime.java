/*
 * Predicts world-space poses for an entity's tracked multipart bones on the client. predict calls
 * evaluate, which loads the baked model and animation data and advances the entity's animation
 * manager for the predicted-hitbox side. It then evaluates the tracked bones and converts them to
 * world space using the entity's position, body yaw and root pitch. Non-empty results go to the
 * client pose store. Asset load failures are logged once per entity and produce no prediction.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

@ClientOnly
public final class GeoMultipartClientAnimationRuntime {

    /**
     * The weak set lets entities be garbage collected; an entity's presence means its load failure
     * has already been logged.
     */
    private static final Set<Entity> FAILED = java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private static final GeoMultipartModelCache CACHE = new GeoMultipartModelCache();
    /**
     * Each thread reuses one result map. evaluate returns this same instance, so the next
     * evaluation on that thread writes into it again.
     */
    private static final ThreadLocal<Object2ObjectOpenHashMap<String, GeoTrackedBonePose>> WORLD_POSES =
            ThreadLocal.withInitial(Object2ObjectOpenHashMap::new);

    private GeoMultipartClientAnimationRuntime() {
    }

    /**
     * Nothing is stored when evaluation returns null (entity not animatable, a resource missing or
     * a load failure) or an empty map.
     */
    public static void predict(Entity entity, GeoMultipartEntity multipart) {
        var poses = evaluate(entity, multipart);
        if (poses != null && !poses.isEmpty()) {
            GeoMultipartClientPoseStore.updatePredicted(entity, poses);
        }
    }

    private static Map<String, GeoTrackedBonePose> evaluate(Entity entity, GeoMultipartEntity multipart) {
        var modelResource = multipart.getMultipartModelResource();
        var animationResource = multipart.getMultipartAnimationResource();
        // A missing resource or a non-animatable entity returns null without logging.
        if (!(entity instanceof GeoAnimatable animatable) || modelResource == null || animationResource == null) {
            return null;
        }

        var resources = Minecraft.getInstance().getResourceManager();
        BakedGeoModel model;
        GeoAnimationData animations;
        try {
            model = CACHE.loadModel(modelResource, resources);
            animations = GeoAnimationLoader.load(animationResource, resources);
        } catch (RuntimeException exception) {
            reportOnce(entity, "Failed to load client-side multipart prediction assets " + modelResource + " / " + animationResource);
            return null;
        }

        var animationState = GeoMultipartServerAnimationRuntime.createAnimationState(animatable, entity);
        // The manager is the one obtained for the client-predicted-hitbox side, and processing it
        // updates its playback controllers before evaluation.
        var manager = animatable.getAnimatableInstanceCache().getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX);
        manager.process(animationState);

        var tracked = multipart.getTrackedBones();
        // Bones are evaluated at the state's animation tick and looked up by name in the baked
        // model.
        var evaluated = GeoAnimationRuntime.evaluateBonePosesTransient(
                animations,
                manager.getPlaybackControllers(),
                animationState.getAnimationTick(),
                animationState,
                model::getBone,
                CACHE.posedBones(modelResource, model, tracked));

        var worldPoses = WORLD_POSES.get();
        GeoMultipartServerAnimationRuntime.buildWorldPosesInto(
                model,
                evaluated,
                tracked,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity),
                multipart.getMultipartRootPitchDegrees(),
                worldPoses);
        return worldPoses;
    }

    private static void reportOnce(Entity entity, String message) {
        // add returns false for an entity already in the set, so each entity logs at most once
        // while it stays reachable.
        if (FAILED.add(entity)) {
            ChaosLib.LOGGER.error("{} ({}); using authoritative multipart poses", message, entity.getType());
        }
    }
}
