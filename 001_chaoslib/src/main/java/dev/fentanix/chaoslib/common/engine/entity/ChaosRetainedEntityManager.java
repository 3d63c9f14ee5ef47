/*
 * Keeps a set of retained instances in the engine's entity scene for each entity whose type has a
 * registered renderer. tick is the entry point. While the derived state equals the stored one,
 * tick only moves and relights the existing instances and, for multipart entities, re-phases them.
 * On a state change it releases them and admits one new instance per enabled pass, reusing one
 * draw slot per distinct appearance. INSTANCES maps each entity by identity to its registration,
 * and remove and clear drop that state. For multipart entities it also publishes world-space bone
 * poses computed from the primary pass's clip.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.cache.ChaosLibCacheRegistry;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.common.engine.ChaosEngine;
import dev.fentanix.chaoslib.common.engine.ChaosEngineConfig;
import dev.fentanix.chaoslib.common.engine.ChaosEnginePhase;
import dev.fentanix.chaoslib.common.engine.render.ChaosMaterial;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartServerAnimationRuntime;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_761;

import org.jetbrains.annotations.Nullable;

/**
 * Mirrors entities into retained GPU instances.
 */
@ClientOnly
public final class ChaosRetainedEntityManager {

    /**
     * Draw registration for one appearance, plus its clip length in seconds (0 when unanimated),
     * which turns speed into a GPU phase rate.
     */
    private record DrawSlotBinding(int drawSlot, float clipLengthSeconds) {}

    /**
     * One admitted pass of an entity: where its instance lives, and the timing inputs needed to
     * recompute its phase and CPU pose on later ticks.
     */
    private static final class InstanceRegistration {
        private final int drawSlot;
        private final int instanceSlot;
        /**
         * Not final because reanchorMultipartPhase overwrites it on each unchanged-state tick of a
         * multipart entity.
         */
        private float clipAnchorSeconds;
        /**
         * Offset in clip fractions taken from the block position when phaseByPosition is set,
         * otherwise 0.
         */
        private final float phaseFraction;
        private final float clipLengthSeconds;
        private final ChaosRetainedEntityAppearance appearance;

        private InstanceRegistration(
            int drawSlot,
            int instanceSlot,
            float clipAnchorSeconds,
            float phaseFraction,
            float clipLengthSeconds,
            ChaosRetainedEntityAppearance appearance
        ) {
            this.drawSlot = drawSlot;
            this.instanceSlot = instanceSlot;
            this.clipAnchorSeconds = clipAnchorSeconds;
            this.phaseFraction = phaseFraction;
            this.clipLengthSeconds = clipLengthSeconds;
            this.appearance = appearance;
        }

        private int drawSlot() {
            return drawSlot;
        }

        private int instanceSlot() {
            return instanceSlot;
        }

        private float clipAnchorSeconds() {
            return clipAnchorSeconds;
        }

        private float phaseFraction() {
            return phaseFraction;
        }

        private float clipLengthSeconds() {
            return clipLengthSeconds;
        }

        private ChaosRetainedEntityAppearance appearance() {
            return appearance;
        }
    }

    /**
     * The state is what tick compares to detect changes; the passes follow enabled-pass order, so
     * index 0 is the first enabled pass.
     */
    private record Registration(Object state, List<InstanceRegistration> passes) {

        private Registration {
            passes = List.copyOf(passes);
        }

        /**
         * tick returns before storing when no pass is enabled, so every stored registration has an
         * element at index 0.
         */
        private InstanceRegistration primary() {
            return passes.get(0);
        }
    }

    /**
     * Entities are matched by reference, not by equals; each single call on the map is
     * synchronized.
     */
    private static final Map<class_1297, Registration> INSTANCES =
        Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Keyed by record equality, so appearances with identical fields share one draw slot; only
     * clear empties it.
     */
    private static final Map<ChaosRetainedEntityAppearance, DrawSlotBinding> DRAW_SLOTS_BY_APPEARANCE = new HashMap<>();

    private ChaosRetainedEntityManager() {}

    /**
     * Ensures the entity instance exists at its current position.
     * Safe to call every client tick — re-registers only when the resolved state changes.
     */
    public static void tick(class_1297 entity) {
        ChaosRetainedRenderer<class_1297, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.method_5864());
        // Entities that are neither ChaosRetainedEntity nor of a registered type return without
        // touching INSTANCES.
        if (!(entity instanceof ChaosRetainedEntity) && renderer == null) {
            return;
        }
        // A ChaosRetainedEntity whose type has no renderer has any earlier instances removed.
        if (renderer == null) {
            remove(entity);
            return;
        }

        ChaosEngineEntityScene scene = ChaosEngine.getEntityScene();
        // Without a scene nothing is registered; a later tick tries again.
        if (scene == null) {
            return;
        }

        ChaosRetainedDefinition<class_1297, Object> definition = renderer.definition();
        Object state = definition.state().apply(entity);

        // Position splits into whole block coordinates plus the offset inside the block. For
        // example, x = -2.25 gives blockX -3 and offsetX 0.75; floor, unlike a cast, keeps the
        // offset in [0, 1) for negative coordinates.
        int blockX = (int) Math.floor(entity.method_23317());
        int blockY = (int) Math.floor(entity.method_23318());
        int blockZ = (int) Math.floor(entity.method_23321());
        float offsetX = (float) (entity.method_23317() - blockX);
        float offsetY = (float) (entity.method_23318() - blockY);
        float offsetZ = (float) (entity.method_23321() - blockZ);
        // Body yaw in degrees becomes radians subtracted from pi, so 90° gives pi/2. Only
        // multipart entities supply a pitch; all others get 0.
        float yaw = (float) Math.PI - GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity) * ((float) Math.PI / 180f);
        float pitch = entity instanceof GeoMultipartEntity multipartEntity
            ? multipartEntity.getMultipartRootPitchDegrees() * ((float) Math.PI / 180f)
            : 0f;
        // Light is sampled at the entity's block on every tick and pushed to each instance, even
        // when the state is unchanged.
        int packedLight = class_761.method_23794(
            entity.method_37908(),
            class_2338.method_49637(entity.method_23317(), entity.method_23318(), entity.method_23321())
        );

        Registration registration = INSTANCES.get(entity);
        // Fast path: when the state is equal, the same instances are kept and only their
        // transform, light and, for multipart entities, phase are updated.
        if (registration != null && Objects.equals(registration.state(), state)) {
            boolean isMultipart = entity instanceof GeoMultipartEntity;
            for (InstanceRegistration pass : registration.passes()) {
                scene.tick(
                    pass.instanceSlot(),
                    blockX,
                    blockY,
                    blockZ,
                    offsetX,
                    offsetY,
                    offsetZ,
                    yaw,
                    pitch
                );
                scene.updateInstanceLight(pass.instanceSlot(), packedLight);
                if (isMultipart) {
                    reanchorMultipartPhase(scene, entity, pass);
                }
            }
            // Poses come from the primary pass only.
            publishMultipartPoses(entity, registration.primary());
            return;
        }

        // The state changed, so the old instances are freed before any new ones are added.
        if (registration != null) {
            release(scene, registration);
        }

        List<ChaosRetainedEntityAppearance> appearances =
            ChaosRetainedEntityAppearanceRegistry.resolveAll(definition, state);
        // No pass is enabled: the entity stops being tracked, and its old instances were already
        // released above.
        if (appearances.isEmpty()) {
            INSTANCES.remove(entity);
            return;
        }

        // All passes admitted in this tick share one anchor.
        float clipAnchorSeconds = resolveClipAnchorSeconds(entity, ChaosEngineConfig.currentAnimationSeconds());
        ArrayList<InstanceRegistration> admittedPasses = new ArrayList<>(appearances.size());
        for (ChaosRetainedEntityAppearance appearance : appearances) {
            DrawSlotBinding binding = resolveDrawSlot(scene, appearance);
            float clipLengthSeconds = binding.clipLengthSeconds();
            float phaseFraction = appearance.phaseByPosition()
                ? ChaosEnginePhase.forPosition(blockX, blockY, blockZ)
                : 0f;
            // Speed is measured in clip lengths per second: animationSpeed 1 on a 2 s clip gives
            // 0.5. Clips of 0.0001 s or less get speed 0, which avoids dividing by zero.
            float gpuSpeed = clipLengthSeconds > 0.0001f ? appearance.animationSpeed() / clipLengthSeconds : 0f;
            // Chosen so that gpuPhase + gpuSpeed * t equals (t - anchor) * gpuSpeed +
            // phaseFraction. For example, anchor 10, speed 0.5 and fraction 0.25 give -4.75, which
            // comes to 0.25 at t = 10.
            float gpuPhase = -clipAnchorSeconds * gpuSpeed + phaseFraction;
            int instanceSlot = scene.addInstance(
                binding.drawSlot(),
                blockX,
                blockY,
                blockZ,
                offsetX,
                offsetY,
                offsetZ,
                yaw,
                pitch,
                gpuPhase,
                gpuSpeed,
                appearance.tint(),
                packedLight
            );
            admittedPasses.add(new InstanceRegistration(
                binding.drawSlot(),
                instanceSlot,
                clipAnchorSeconds,
                phaseFraction,
                clipLengthSeconds,
                appearance
            ));
        }

        // The new registration is stored only after every pass has an instance.
        Registration admitted = new Registration(state, admittedPasses);
        INSTANCES.put(entity, admitted);
        publishMultipartPoses(entity, admitted.primary());
    }

    /**
     * Frees each pass's instance in the scene; callers update INSTANCES themselves.
     */
    private static void release(ChaosEngineEntityScene scene, Registration registration) {
        for (InstanceRegistration pass : registration.passes()) {
            scene.removeInstance(pass.drawSlot(), pass.instanceSlot());
        }
    }

    /**
     * For a multipart animatable, the anchor moves back by how long its first client-predicted
     * playback controller has run, at 20 ticks per second. For example, animation time 100 s and
     * 40 elapsed ticks give 98 s. With no controllers, a negative elapsed time, or any other
     * entity, the current animation time itself is the anchor.
     */
    private static float resolveClipAnchorSeconds(class_1297 entity, float renderFrameAnchorSeconds) {
        if (entity instanceof GeoMultipartEntity
            && entity instanceof GeoAnimatable animatable) {
            AnimatableManager<?> manager = animatable.getAnimatableInstanceCache().getManager(
                AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX
            );
            List<? extends AnimationPlaybackController<?>> controllers = manager.getPlaybackControllers();
            if (controllers.isEmpty()) {
                return renderFrameAnchorSeconds;
            }
            AnimationPlaybackController<?> primary = controllers.get(0);
            double elapsedTicks = primary.getAccumulatedAnimationTick() - primary.getAnimationStartedTick();
            if (elapsedTicks < 0.0d) {
                return renderFrameAnchorSeconds;
            }
            return renderFrameAnchorSeconds - (float) (elapsedTicks / 20.0d);
        }
        return renderFrameAnchorSeconds;
    }

    /**
     * Recomputes the anchor on every unchanged-state tick so the GPU clip follows the controller.
     * It stores the anchor so that publishMultipartPoses uses the same value.
     */
    private static void reanchorMultipartPhase(
        ChaosEngineEntityScene scene,
        class_1297 entity,
        InstanceRegistration pass
    ) {
        float clipAnchorSeconds = resolveClipAnchorSeconds(entity, ChaosEngineConfig.currentAnimationSeconds());
        float clipLengthSeconds = pass.clipLengthSeconds();
        float gpuSpeed = clipLengthSeconds > 0.0001f
            ? pass.appearance().animationSpeed() / clipLengthSeconds
            : 0f;
        float gpuPhase = -clipAnchorSeconds * gpuSpeed + pass.phaseFraction();
        scene.updateInstancePhase(pass.instanceSlot(), gpuPhase, gpuSpeed);
        pass.clipAnchorSeconds = clipAnchorSeconds;
    }

    /**
     * Computes a CPU copy of the primary clip pose for multipart entities. It is skipped when a
     * predicted pose is already current, when the animation or clip is missing, or when no bones
     * are tracked.
     */
    private static void publishMultipartPoses(class_1297 entity, InstanceRegistration registration) {
        if (!(entity instanceof GeoMultipartEntity multipartEntity)) {
            return;
        }
        if (GeoMultipartClientPoseStore.hasCurrentPredictedPose(entity)) {
            return;
        }

        ChaosRetainedEntityAppearance appearance = registration.appearance();
        if (appearance.animation() == null
            || appearance.clip() == null
            || multipartEntity.getTrackedBones().isEmpty()) {
            return;
        }

        float animationTimeSeconds = 0f;
        float clipLengthSeconds = registration.clipLengthSeconds();
        if (clipLengthSeconds > 0.0001f) {
            // Elapsed clip time in seconds: the time since the anchor scaled by speed, plus the
            // position phase converted from clip fractions to seconds.
            float elapsedSeconds =
                (ChaosEngineConfig.currentAnimationSeconds() - registration.clipAnchorSeconds())
                    * appearance.animationSpeed()
                    + registration.phaseFraction() * clipLengthSeconds;
            // The double modulo wraps even negative values into [0, length): -0.5 on a 2 s clip
            // gives (-0.5 % 2 + 2) % 2 = 1.5.
            animationTimeSeconds = (elapsedSeconds % clipLengthSeconds + clipLengthSeconds) % clipLengthSeconds;
        }

        // The clip's bone poses at that time are evaluated against the baked model, then placed in
        // world space using position, body yaw and root pitch.
        BakedGeoModel model = ChaosLibCacheRegistry.getInstance().modelCache().get(appearance.model());
        GeoAnimationData animations = GeoAnimationLoader.load(appearance.animation());
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated =
            GeoAnimationRuntime.evaluateClipPose(animations, appearance.clip(), animationTimeSeconds, model::getBone);
        GeoMultipartClientPoseStore.updateVisual(
            entity,
            GeoMultipartServerAnimationRuntime.buildWorldPoses(
                model,
                evaluated,
                multipartEntity.getTrackedBones(),
                entity.method_23317(),
                entity.method_23318(),
                entity.method_23321(),
                GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity),
                multipartEntity.getMultipartRootPitchDegrees()
            )
        );
    }

    /**
     * Removes the entity instance. Safe to call on entities that were never registered.
     */
    public static void remove(class_1297 entity) {
        Registration registration = INSTANCES.remove(entity);
        if (registration == null) {
            return;
        }
        ChaosEngineEntityScene scene = ChaosEngine.getEntityScene();
        if (scene != null) {
            release(scene, registration);
        }
    }

    /**
     * The primary pass's appearance, or null when the entity is not registered; the dispatcher
     * reads it for textures.
     */
    @Nullable
    static ChaosRetainedEntityAppearance currentAppearance(class_1297 entity) {
        Registration registration = INSTANCES.get(entity);
        return registration == null ? null : registration.primary().appearance();
    }

    /**
     * Clears all cached state.
     */
    public static void clear() {
        // Only the maps are emptied; nothing is removed from the scene, and draw slots are
        // registered afresh on later ticks.
        INSTANCES.clear();
        DRAW_SLOTS_BY_APPEARANCE.clear();
    }

    private static DrawSlotBinding resolveDrawSlot(
        ChaosEngineEntityScene scene,
        ChaosRetainedEntityAppearance appearance
    ) {
        // Each distinct appearance is registered as a draw once; later equal appearances reuse its
        // slot and clip length.
        DrawSlotBinding existing = DRAW_SLOTS_BY_APPEARANCE.get(appearance);
        if (existing != null) {
            return existing;
        }

        GeoAnimationData animationData = appearance.animation() == null
            ? null
            : GeoAnimationLoader.load(appearance.animation());
        int drawSlot = scene.registerDraw(
            ChaosLibCacheRegistry.getInstance().modelCache().get(appearance.model()),
            animationData,
            appearance.clip(),
            appearance.texture(),
            new ChaosMaterial(appearance.texture(), appearance.materialMode()).renderType(),
            appearance.boundingRadius()
        );

        // Clip length is 0 when there is no animation, no clip name, or no clip of that name; a
        // negative length clamps to 0.
        GeoAnimationData.AnimationClip clip = animationData == null || appearance.clip() == null
            ? null
            : animationData.get(appearance.clip());
        float clipLengthSeconds = clip == null ? 0f : Math.max(clip.lengthSeconds(), 0f);
        DrawSlotBinding binding = new DrawSlotBinding(drawSlot, clipLengthSeconds);
        DRAW_SLOTS_BY_APPEARANCE.put(appearance, binding);
        return binding;
    }

    /**
     * Stands apart from the instance bookkeeping and builds a render type from the texture through
     * class_1921.method_23576.
     */
    public static class_1921 volumeRenderType(class_2960 texture) {
        return class_1921.method_23576(texture);
    }
}
