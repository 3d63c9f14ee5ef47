/*
 * Keeps each client entity that has a retained renderer bound to one scene instance per
 * appearance, and feeds those instances position, rotation, light and animation phase every tick.
 * tick is the entry point: while the state built from the renderer's definition stays equal it
 * only updates the existing instances, and when the state changes it releases them and adds new
 * ones for the appearances resolved from the new state. Draw slots are registered when first
 * needed and cached by appearance, so equal appearances share one draw. Multipart entities also
 * have their clip phase pinned to their client-predicted controller, and get bone poses published
 * from the clip of their primary appearance.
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

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Lifecycle manager for retained entity rendering. It keeps entity-to-instance-slot
 * bindings and adds, updates and removes the instances in ChaosEngineEntityScene.
 */
@ClientOnly
public final class ChaosRetainedEntityManager {
    /**
     * Cached result of registering an appearance's draw: the scene draw slot plus the clip length
     * in seconds, which is zero when the appearance has no usable clip.
     */
    private record DrawSlotBinding(int drawSlot, float clipLengthSeconds) {
    }

    /**
     * One scene instance created for one appearance, holding the values needed to recompute its
     * GPU phase and to evaluate the same clip time on the CPU.
     */
    private static final class InstanceRegistration {
        private final int drawSlot;
        private final int instanceSlot;
        /**
         * Not final because reanchorMultipartPhase rewrites it each tick, and
         * publishMultipartPoses reads it so the CPU clip time matches the GPU timing.
         */
        private float clipAnchorSeconds;
        /**
         * Cycle offset from ChaosEnginePhase when the appearance phases by position, else 0; it is
         * fixed when the instance is added, so it reflects the block the instance was added at.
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

    private record Registration(
            Object state,
            List<InstanceRegistration> passes
    ) {
        /**
         * Copies the passes into an unmodifiable list so later edits to the caller's list cannot
         * change it; tick only builds a Registration from a non-empty list, so primary() always
         * has an element for stored entries.
         */
        private Registration {
            passes = List.copyOf(passes);
        }

        /**
         * The first pass belongs to the first resolved appearance, and it drives pose publishing
         * and currentAppearance.
         */
        private InstanceRegistration primary() {
            return passes.get(0);
        }
    }

    /**
     * Keyed by object identity rather than equals, so each live entity object has its own entry;
     * the wrapper synchronizes individual calls.
     */
    private static final Map<Entity, Registration> INSTANCES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Shared by all entities and keyed by the appearance's equals; only clear() empties it.
     */
    private static final Map<ChaosRetainedEntityAppearance, DrawSlotBinding> DRAW_SLOTS_BY_APPEARANCE =
            new HashMap<>();

    private ChaosRetainedEntityManager() {
    }

    /**
     * Call once per entity per tick; it returns without changes when the entity has no renderer
     * and is not a ChaosRetainedEntity, or when the engine has no entity scene.
     */
    public static void tick(Entity entity) {
        ChaosRetainedRenderer<Entity, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.m_6095_());
        if (!(entity instanceof ChaosRetainedEntity) && renderer == null) return;
        // A ChaosRetainedEntity whose type has no renderer gives up any instances it still holds.
        if (renderer == null) {
            remove(entity);
            return;
        }

        ChaosEngineEntityScene scene = ChaosEngine.getEntityScene();
        // Without a scene nothing is added or updated, and the existing registration is kept for a
        // later tick.
        if (scene == null) return;

        ChaosRetainedDefinition<Entity, Object> definition = renderer.definition();
        Object state = definition.state().apply(entity);
        // Position is split into an integer block and a fractional offset; for x = -1.25, floor
        // gives block -2 and offset 0.75.
        int blockX = (int) Math.floor(entity.m_20185_());
        int blockY = (int) Math.floor(entity.m_20186_());
        int blockZ = (int) Math.floor(entity.m_20189_());
        float offsetX = (float) (entity.m_20185_() - blockX);
        float offsetY = (float) (entity.m_20186_() - blockY);
        float offsetZ = (float) (entity.m_20189_() - blockZ);
        // Body yaw in degrees is converted to radians and subtracted from pi; a yaw of 90 gives pi
        // - pi/2, about 1.5708.
        float yaw = 3.1415927F - GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity) * 0.017453292F;
        // Only multipart entities supply a root pitch, converted to radians; all other entities
        // are drawn with pitch 0.
        float pitch = (entity instanceof GeoMultipartEntity multipart)
                ? multipart.getMultipartRootPitchDegrees() * 0.017453292F
                : 0f;
        int packedLight = LevelRenderer.m_109541_(
                entity.m_9236_(),
                BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));

        Registration registration = INSTANCES.get(entity);
        // An equal state means the appearances are unchanged, so the existing instances are moved
        // and relit in place instead of being recreated.
        if (registration != null && Objects.equals(registration.state(), state)) {
            boolean isMultipart = entity instanceof GeoMultipartEntity;
            for (InstanceRegistration pass : registration.passes()) {
                scene.tick(pass.instanceSlot(), blockX, blockY, blockZ, offsetX, offsetY, offsetZ, yaw, pitch);
                scene.updateInstanceLight(pass.instanceSlot(), packedLight);
                // Multipart entities re-pin their GPU clip phase to the current animation anchor.
                if (isMultipart) {
                    reanchorMultipartPhase(scene, entity, pass);
                }
            }
            // Runs after the loop so that the primary pass's anchor has already been refreshed.
            publishMultipartPoses(entity, registration.primary());
            return;
        }

        // A changed state frees all old instances before new ones are added; the old entry stays
        // in INSTANCES until it is replaced or removed below.
        if (registration != null) {
            release(scene, registration);
        }

        List<ChaosRetainedEntityAppearance> appearances =
                ChaosRetainedEntityAppearanceRegistry.resolveAll(definition, state);
        // When no appearance applies to this state, the entity is no longer drawn.
        if (appearances.isEmpty()) {
            INSTANCES.remove(entity);
            return;
        }

        // One anchor is shared by every pass, so all appearances of the entity start their clips
        // together.
        float clipAnchorSeconds = resolveClipAnchorSeconds(entity, ChaosEngineConfig.currentAnimationSeconds());
        ArrayList<InstanceRegistration> admittedPasses = new ArrayList<>(appearances.size());
        for (ChaosRetainedEntityAppearance appearance : appearances) {
            DrawSlotBinding binding = resolveDrawSlot(scene, appearance);
            float clipLengthSeconds = binding.clipLengthSeconds();
            float phaseFraction = appearance.phaseByPosition()
                    ? ChaosEnginePhase.forPosition(blockX, blockY, blockZ)
                    : 0f;
            // gpuSpeed is clip cycles per second: with animationSpeed 1 and a 2 s clip it is 0.5,
            // and clips of 1e-4 s or less get speed 0, which freezes the pose.
            float gpuSpeed = (clipLengthSeconds > 1.0e-4f)
                    ? appearance.animationSpeed() / clipLengthSeconds
                    : 0f;
            // The phase is chosen so that phase + speed * anchor equals phaseFraction: with anchor
            // 10 s, speed 0.5 and fraction 0.25 it is -4.75, so at the anchor time the cycle
            // stands at 0.25.
            float gpuPhase = -clipAnchorSeconds * gpuSpeed + phaseFraction;
            // Later tick, updateInstanceLight, updateInstancePhase and removeInstance calls
            // address the instance by the returned slot.
            int instanceSlot = scene.addInstance(
                    binding.drawSlot(),
                    blockX, blockY, blockZ,
                    offsetX, offsetY, offsetZ,
                    yaw,
                    pitch,
                    gpuPhase,
                    gpuSpeed,
                    appearance.tint(),
                    packedLight);
            admittedPasses.add(new InstanceRegistration(
                    binding.drawSlot(),
                    instanceSlot,
                    clipAnchorSeconds,
                    phaseFraction,
                    clipLengthSeconds,
                    appearance));
        }

        Registration admitted = new Registration(state, admittedPasses);
        INSTANCES.put(entity, admitted);
        publishMultipartPoses(entity, admitted.primary());
    }

    /**
     * Frees every pass through the scene; removing the entity's INSTANCES entry is left to the
     * caller.
     */
    private static void release(ChaosEngineEntityScene scene, Registration registration) {
        for (InstanceRegistration pass : registration.passes()) {
            scene.removeInstance(pass.drawSlot(), pass.instanceSlot());
        }
    }

    /**
     * For multipart entities, moves the anchor back by the time the primary client-predicted
     * controller has been playing its animation; otherwise returns the given anchor.
     */
    private static float resolveClipAnchorSeconds(Entity entity, float renderFrameAnchorSeconds) {
        // Only entities that are both multipart and animatable are shifted, so that their GPU clip
        // lines up with the client-predicted controller.
        if (entity instanceof GeoMultipartEntity && entity instanceof GeoAnimatable animatable) {
            AnimatableManager<?> manager = animatable.getAnimatableInstanceCache().getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX);
            List<? extends AnimationPlaybackController<?>> controllers = manager.getPlaybackControllers();
            if (controllers.isEmpty()) return renderFrameAnchorSeconds;
            AnimationPlaybackController<?> primary = controllers.get(0);
            double elapsedTicks = primary.getAccumulatedAnimationTick() - primary.getAnimationStartedTick();
            // If the start tick is later than the accumulated tick, the anchor is left unchanged.
            if (elapsedTicks < 0.0) return renderFrameAnchorSeconds;
            // Ticks are turned into seconds at 20 per second, so 40 elapsed ticks move the anchor
            // 2 s earlier.
            return renderFrameAnchorSeconds - (float) (elapsedTicks / 20.0);
        }
        return renderFrameAnchorSeconds;
    }

    /**
     * Recomputes speed and phase from a fresh anchor on every tick the state is unchanged; speed
     * uses the same formula as at admission, so only the phase moves, and the new anchor is stored
     * for pose publishing.
     */
    private static void reanchorMultipartPhase(ChaosEngineEntityScene scene, Entity entity, InstanceRegistration pass) {
        float clipAnchorSeconds = resolveClipAnchorSeconds(entity, ChaosEngineConfig.currentAnimationSeconds());
        float clipLengthSeconds = pass.clipLengthSeconds();
        float gpuSpeed = (clipLengthSeconds > 1.0e-4f)
                ? pass.appearance().animationSpeed() / clipLengthSeconds
                : 0f;
        float gpuPhase = -clipAnchorSeconds * gpuSpeed + pass.phaseFraction();
        scene.updateInstancePhase(pass.instanceSlot(), gpuPhase, gpuSpeed);
        pass.clipAnchorSeconds = clipAnchorSeconds;
    }

    /**
     * Publishes the visual bone poses of a multipart entity, evaluated from the clip of its
     * primary appearance, unless a current predicted pose is already present.
     */
    private static void publishMultipartPoses(Entity entity, InstanceRegistration registration) {
        if (!(entity instanceof GeoMultipartEntity multipart)) return;

        // A current predicted pose takes precedence over the pose evaluated from the clip.
        if (GeoMultipartClientPoseStore.hasCurrentPredictedPose(entity)) return;
        ChaosRetainedEntityAppearance appearance = registration.appearance();
        if (appearance.animation() == null || appearance.clip() == null
                || multipart.getTrackedBones().isEmpty()) return;

        float clipLengthSeconds = registration.clipLengthSeconds();
        final float animationTime;
        if (clipLengthSeconds > 1.0e-4f) {
            // Clip time follows the GPU timing: seconds since the anchor times animationSpeed,
            // plus the phase fraction scaled to seconds.
            float elapsed = (ChaosEngineConfig.currentAnimationSeconds() - registration.clipAnchorSeconds())
                    * appearance.animationSpeed()
                    + registration.phaseFraction() * clipLengthSeconds;
            // Wraps into [0, length) even for negative values, since Java's % keeps the dividend's
            // sign: -0.5 with a 2 s clip gives 1.5, and now 12, anchor 10, speed 1, fraction 0.25
            // give 2.5, then 0.5.
            animationTime = (elapsed % clipLengthSeconds + clipLengthSeconds) % clipLengthSeconds;
        } else {
            animationTime = 0f;
        }
        // The model and animation are looked up again on each call; the draw slot cache holds only
        // the slot and the clip length.
        BakedGeoModel model = ChaosLibCacheRegistry.getInstance().modelCache().get(appearance.model());
        GeoAnimationData animations = GeoAnimationLoader.load(appearance.animation());
        java.util.Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluated =
                GeoAnimationRuntime.evaluateClipPose(animations, appearance.clip(), animationTime, model::getBone);
        // Bone poses are turned into world space using the entity's position, body yaw and root
        // pitch in degrees before they are stored.
        GeoMultipartClientPoseStore.updateVisual(
                entity,
                GeoMultipartServerAnimationRuntime.buildWorldPoses(
                        model,
                        evaluated,
                        multipart.getTrackedBones(),
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity),
                        multipart.getMultipartRootPitchDegrees()));
    }

    /**
     * Returns at once for entities that were never registered; the entry is dropped even when
     * there is no scene, but scene instances are freed only when a scene exists.
     */
    public static void remove(Entity entity) {
        Registration registration = INSTANCES.remove(entity);
        if (registration == null) return;
        ChaosEngineEntityScene scene = ChaosEngine.getEntityScene();
        if (scene != null) release(scene, registration);
    }

    /**
     * Returns the primary pass's appearance, or null while the entity has no registration.
     */
    @Nullable
    static ChaosRetainedEntityAppearance currentAppearance(Entity entity) {
        Registration registration = INSTANCES.get(entity);
        return registration == null ? null : registration.primary().appearance();
    }

    /**
     * Forgets every binding and cached draw slot without calling the scene, so later ticks
     * register draws and instances again from scratch.
     */
    public static void clear() {
        INSTANCES.clear();
        DRAW_SLOTS_BY_APPEARANCE.clear();
    }

    /**
     * Draw slots are cached per appearance, so each appearance registers its draw only once.
     */
    private static DrawSlotBinding resolveDrawSlot(
            ChaosEngineEntityScene scene,
            ChaosRetainedEntityAppearance appearance
    ) {
        // On a cache hit the stored slot and clip length are returned, and the scene argument is
        // not used.
        DrawSlotBinding existing = DRAW_SLOTS_BY_APPEARANCE.get(appearance);
        if (existing != null) return existing;

        // Appearances without an animation register their draw with null animation data.
        GeoAnimationData animationData = appearance.animation() == null
                ? null
                : GeoAnimationLoader.load(appearance.animation());
        int drawSlot = scene.registerDraw(
                ChaosLibCacheRegistry.getInstance().modelCache().get(appearance.model()),
                animationData,
                appearance.clip(),
                appearance.texture(),
                new ChaosMaterial(appearance.texture(), appearance.materialMode()).renderType(),
                appearance.boundingRadius());
        GeoAnimationData.AnimationClip clip = animationData == null || appearance.clip() == null
                ? null
                : animationData.get(appearance.clip());
        // Clip length is 0 when there is no animation, no clip name or no clip by that name, and
        // negative lengths are clamped to 0; a length of 0 later becomes GPU speed 0.
        float clipLengthSeconds = clip == null ? 0f : Math.max(clip.lengthSeconds(), 0f);

        DrawSlotBinding binding = new DrawSlotBinding(drawSlot, clipLengthSeconds);
        DRAW_SLOTS_BY_APPEARANCE.put(appearance, binding);
        return binding;
    }

    /**
     * Passes the texture straight to a RenderType factory and returns its result.
     */
    public static RenderType volumeRenderType(ResourceLocation texture) {
        return RenderType.m_110452_(texture);
    }
}
