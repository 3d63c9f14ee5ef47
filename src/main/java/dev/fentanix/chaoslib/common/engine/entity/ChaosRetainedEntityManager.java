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

/** Client-side lifecycle for population-scale entities. Every live render pass keeps one stable
 *  GPU object; a change in the entity's derived state rebuilds the complete pass set so stale
 *  passes cannot remain accumulated. */
@ClientOnly
public final class ChaosRetainedEntityManager {

    /**
     * One GPU draw per distinct appearance, with the clip length cached beside it so each new pass
     * can derive its GPU speed without loading the animation again.
     */
    private record DrawSlotBinding(
            int drawSlot,
            float clipLengthSeconds) {
    }

    /**
     * One GPU instance of one pass; removing it needs both the draw slot and the instance slot.
     */
    private static final class InstanceRegistration {
        private final int drawSlot;
        private final int instanceSlot;

        /** The render anchor this pass's clip phase is currently computed against. Multipart entities
         *  re-anchor it every tick ({@link #reanchorMultipartPhase}); other entities fix it at spawn. */
        private float clipAnchorSeconds;

        /** The position-derived phase offset (0 when phase-by-position is off). */
        private final float phaseFraction;
        /** The clip length for the modular phase arithmetic (0 for an animation-less/static pass). */
        private final float clipLengthSeconds;
        /** The pass's state, kept so the multipart synthetic pose can be re-sampled each tick. */
        private final ChaosRetainedEntityAppearance appearance;

        private InstanceRegistration(
                final int drawSlot,
                final int instanceSlot,
                final float clipAnchorSeconds,
                final float phaseFraction,
                final float clipLengthSeconds,
                final ChaosRetainedEntityAppearance appearance) {
            this.drawSlot = drawSlot;
            this.instanceSlot = instanceSlot;
            this.clipAnchorSeconds = clipAnchorSeconds;
            this.phaseFraction = phaseFraction;
            this.clipLengthSeconds = clipLengthSeconds;
            this.appearance = appearance;
        }

        private int drawSlot() { return this.drawSlot; }

        private int instanceSlot() { return this.instanceSlot; }

        private float clipAnchorSeconds() { return this.clipAnchorSeconds; }

        private float phaseFraction() { return this.phaseFraction; }

        private float clipLengthSeconds() { return this.clipLengthSeconds; }

        private ChaosRetainedEntityAppearance appearance() { return this.appearance; }
    }

    /** One entity's complete retained pass set and its render-relevant state. */
    private record Registration(
            Object state,
            List<InstanceRegistration> passes) {

        /**
         * Copied so later changes to the list built in tick cannot alter a stored registration.
         */
        private Registration {
            passes = List.copyOf(passes);
        }

        /**
         * Never empty: tick only stores a registration after a non-empty appearance list.
         */
        private InstanceRegistration primary() {
            return this.passes.get(0);
        }
    }

    /**
     * Keyed by identity, so two entities that compare equal still get separate pass sets.
     */
    private static final Map<Entity, Registration> INSTANCES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Keyed by appearance equality, so entities with equal appearances share one registered draw.
     */
    private static final Map<ChaosRetainedEntityAppearance, DrawSlotBinding> DRAW_SLOTS_BY_APPEARANCE = new HashMap<>();

    private ChaosRetainedEntityManager() {
    }

    /** Submits or updates every registered GPU pass for this entity. Types that are neither retained
     *  entities nor have a renderer are ignored; a registered population type with no enabled pass is
     *  absent from the GPU lane. */
    public static void tick(final Entity entity) {
        ChaosRetainedRenderer<Entity, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.getType());
        if (!(entity instanceof ChaosRetainedEntity) && renderer == null) {
            return;
        }
        // A retained entity whose type has no renderer drops any passes it still has.
        if (renderer == null) {
            remove(entity);
            return;
        }
        final ChaosEngineEntityScene scene = ChaosEngine.getEntityScene();
        // No scene yet: nothing is submitted and any existing registration is kept as is.
        if (scene == null) {
            return;
        }
        ChaosRetainedDefinition<Entity, Object> definition = renderer.definition();
        Object state = definition.state().apply(entity);

        // Position split into a block tile and a float offset inside it.
        final int tileX = (int) Math.floor(entity.getX());
        final int tileY = (int) Math.floor(entity.getY());
        final int tileZ = (int) Math.floor(entity.getZ());
        final float offsetX = (float) (entity.getX() - tileX);
        final float offsetY = (float) (entity.getY() - tileY);
        final float offsetZ = (float) (entity.getZ() - tileZ);
        final float entityYaw = 0.017453292F * GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity);
        // Yaw is pi minus the body yaw in radians, e.g. a body yaw of 90 degrees gives pi/2.
        final float yawRadians = 3.1415927F - entityYaw;
        final float pitchRadians = entity instanceof GeoMultipartEntity multipartEntity
                ? multipartEntity.getMultipartRootPitchDegrees() * 0.017453292F
                : 0.0F;

        // World light, evaluated once per entity per tick and shared by its passes.
        final int packedLight =
                LevelRenderer.getLightColor(entity.level(), BlockPos.containing(
                        entity.getX(), entity.getY(), entity.getZ()));

        Registration registration = INSTANCES.get(entity);
        // The state's equals decides whether passes are rebuilt, so it must cover everything that
        // changes an appearance.
        if (registration != null && Objects.equals(registration.state(), state)) {
            // The derived state is unchanged, so only update each pass's transform and light and
            // re-sample any multipart pose.
            boolean multipart = entity instanceof GeoMultipartEntity;
            for (InstanceRegistration pass : registration.passes()) {
                scene.tick(pass.instanceSlot(), tileX, tileY, tileZ,
                        offsetX, offsetY, offsetZ, yawRadians, pitchRadians);
                scene.updateInstanceLight(pass.instanceSlot(), packedLight);
                if (multipart) {
                    // Keep the GPU phase in step with the entity's animation clock.
                    reanchorMultipartPhase(scene, entity, pass);
                }
            }
            // Only the primary pass drives the published multipart pose.
            publishMultipartPoses(entity, registration.primary());
            return;
        }

        if (registration != null) { // derived state changed — rebuild the pass set.
            // Old instances are released before new ones are added, so no stale pass stays drawn.
            release(scene, registration);
        }

        List<ChaosRetainedEntityAppearance> appearances =
                ChaosRetainedEntityAppearanceRegistry.resolveAll(definition, state);
        // No enabled pass: the entity leaves the map with its old instances already released.
        if (appearances.isEmpty()) {
            INSTANCES.remove(entity);
            return;
        }
        // Animation phase anchors to the engine's animation clock.
        final float spawnAnimationSeconds = ChaosEngineConfig.currentAnimationSeconds();
        // One anchor for every pass, so the passes of one entity stay in step.
        float clipAnchorSeconds = resolveClipAnchorSeconds(entity, spawnAnimationSeconds);
        ArrayList<InstanceRegistration> admittedPasses = new ArrayList<>(appearances.size());
        for (ChaosRetainedEntityAppearance appearance : appearances) {
            DrawSlotBinding binding = resolveDrawSlot(scene, appearance);
            final float clipLengthSeconds = binding.clipLengthSeconds();
            // Optional position-derived phase offset so neighbouring entities do not animate in lockstep.
            final float phaseFraction = appearance.phaseByPosition()
                    ? ChaosEnginePhase.forPosition(tileX, tileY, tileZ) : 0.0F;
            // Speed in clip cycles per second, e.g. speed 1 on a 2 s clip gives 0.5; near-zero or
            // static clips get 0 to avoid dividing by zero.
            final float gpuSpeed = clipLengthSeconds > 0.0001F
                    ? appearance.animationSpeed() / clipLengthSeconds : 0.0F;
            // GPU phase folds the anchor offset and the pass's phase offset into one scalar.
            final float gpuPhase = -clipAnchorSeconds * gpuSpeed + phaseFraction;
            final int instanceSlot = scene.addInstance(binding.drawSlot(),
                    tileX, tileY, tileZ,
                    offsetX, offsetY, offsetZ,
                    yawRadians, pitchRadians,
                    gpuPhase, gpuSpeed, appearance.tint(), packedLight);
            admittedPasses.add(new InstanceRegistration(binding.drawSlot(), instanceSlot, clipAnchorSeconds,
                    phaseFraction, clipLengthSeconds, appearance));
        }
        Registration admitted = new Registration(state, admittedPasses);
        INSTANCES.put(entity, admitted);
        publishMultipartPoses(entity, admitted.primary());
    }

    /** Releases every pass object of one retained registration. */
    private static void release(
            final ChaosEngineEntityScene scene,
            final Registration registration) {
        for (InstanceRegistration pass : registration.passes()) {
            scene.removeInstance(pass.drawSlot(), pass.instanceSlot());
        }
    }

    /** The anchor the clip phases are computed against: the engine's animation clock, shifted back for
     *  GEO multipart entities by the elapsed ticks of their primary predicted-hitbox controller.
     *  Without a controller, or with negative elapsed time, the plain anchor is used. */
    private static float resolveClipAnchorSeconds(final Entity entity, final float anchorSeconds) {
        // Ticks convert at 20 per second, e.g. clock 100 s and 40 elapsed ticks give an anchor of
        // 98 s.
        if (entity instanceof GeoMultipartEntity && entity instanceof GeoAnimatable animatable) {
            final AnimatableManager<?> manager =
                    animatable.getAnimatableInstanceCache()
                            .getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX);
            final List<? extends AnimationPlaybackController<?>> controllers =
                    manager.getPlaybackControllers();
            if (controllers.isEmpty()) {
                return anchorSeconds;
            }
            final AnimationPlaybackController<?> primary = controllers.get(0);
            final double elapsedTicks =
                    primary.getAccumulatedAnimationTick() - primary.getAnimationStartedTick();
            if (elapsedTicks < 0.0) {
                return anchorSeconds;
            }
            return anchorSeconds - (float) (elapsedTicks / 20.0);
        }
        return anchorSeconds;
    }

    /** Recomputes a multipart pass's GPU phase against its animation clock and stores the new anchor
     *  in the registration. */
    private static void reanchorMultipartPhase(
            final ChaosEngineEntityScene scene,
            final Entity entity,
            final InstanceRegistration pass) {
        final float anchorSeconds = ChaosEngineConfig.currentAnimationSeconds();
        final float clipAnchorSeconds = resolveClipAnchorSeconds(entity, anchorSeconds);
        final float clipLengthSeconds = pass.clipLengthSeconds();
        final float gpuSpeed = clipLengthSeconds > 0.0001F
                ? pass.appearance().animationSpeed() / clipLengthSeconds : 0.0F;
        final float gpuPhase = -clipAnchorSeconds * gpuSpeed + pass.phaseFraction();
        scene.updateInstancePhase(pass.instanceSlot(), gpuPhase, gpuSpeed);
        // Stored so publishMultipartPoses samples against the same anchor the GPU now uses.
        pass.clipAnchorSeconds = clipAnchorSeconds;
    }

    /** Keeps attached-part picking continuous without CPU bone-matrix rendering. The synthetic pose
     *  is sampled from the pass's own appearance state. */
    private static void publishMultipartPoses(
            final Entity entity,
            final InstanceRegistration registration) {
        if (!(entity instanceof GeoMultipartEntity multipart)) {
            return;
        }
        // A current predicted pose owns the pick pose; only publish when there is none.
        if (GeoMultipartClientPoseStore.hasCurrentPredictedPose(entity)) {
            return;
        }
        ChaosRetainedEntityAppearance appearance = registration.appearance();
        // Without an animation, a clip or tracked bones there is nothing to sample.
        if (appearance.animation() == null || appearance.clip() == null
                || multipart.getTrackedBones().isEmpty()) {
            return;
        }
        // The same clip time the GPU lane animates this pass at, so attached parts pick on the
        // geometry actually on screen.
        final float clipLengthSeconds = registration.clipLengthSeconds();
        final float cycleSeconds;
        if (clipLengthSeconds > 0.0001F) {
            // The GPU phase scaled to seconds: (t - anchor) * speed + phaseFraction * length.
            float localElapsed = (ChaosEngineConfig.currentAnimationSeconds()
                    - registration.clipAnchorSeconds()) * appearance.animationSpeed()
                    + registration.phaseFraction() * clipLengthSeconds;
            // The second modulo keeps the result non-negative, e.g. length 2 and elapsed -0.5 give
            // 1.5.
            cycleSeconds = ((localElapsed % clipLengthSeconds) + clipLengthSeconds) % clipLengthSeconds;
        } else {
            cycleSeconds = 0.0F;
        }
        BakedGeoModel bakedModel = ChaosLibCacheRegistry.getInstance().modelCache().get(appearance.model());
        GeoAnimationData animation = GeoAnimationLoader.load(appearance.animation());
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> pose = GeoAnimationRuntime.evaluateClipPose(
                animation, appearance.clip(), cycleSeconds, bakedModel::getBone);
        GeoMultipartClientPoseStore.updateVisual(entity,
                GeoMultipartServerAnimationRuntime.buildWorldPoses(bakedModel, pose, multipart.getTrackedBones(),
                        entity.getX(), entity.getY(), entity.getZ(),
                        GeoMultipartServerAnimationRuntime.resolveBodyYaw(entity),
                        multipart.getMultipartRootPitchDegrees()));
    }

    /** Removes every pass of an entity, freeing its instance slots. */
    public static void remove(final Entity entity) {
        // The registration is dropped even when no scene exists to release its instances.
        Registration registration = INSTANCES.remove(entity);
        if (registration == null) {
            return;
        }
        ChaosEngineEntityScene scene = ChaosEngine.getEntityScene();
        if (scene != null) {
            release(scene, registration);
        }
    }

    /** The appearance of the entity's primary live pass, or {@code null} if none is currently
     *  registered. */
    @Nullable
    static ChaosRetainedEntityAppearance currentAppearance(final Entity entity) {
        Registration registration = INSTANCES.get(entity);
        return registration == null ? null : registration.primary().appearance();
    }

    /** Drops every retained entity registration and cached draw slot binding without touching the
     *  scene. */
    public static void clear() {
        INSTANCES.clear();
        // Forgotten bindings make the next tick register fresh draws.
        DRAW_SLOTS_BY_APPEARANCE.clear();
    }

    /** Registers (once) the appearance's geometry+texture GPU draw and returns its draw slot. */
    private static DrawSlotBinding resolveDrawSlot(final ChaosEngineEntityScene scene, final ChaosRetainedEntityAppearance appearance) {
        // registerDraw runs only once per distinct appearance.
        DrawSlotBinding existing = DRAW_SLOTS_BY_APPEARANCE.get(appearance);
        if (existing != null) {
            return existing;
        }
        final GeoAnimationData animationData = appearance.animation() == null ? null
                : GeoAnimationLoader.load(appearance.animation());
        final int drawSlot = scene.registerDraw(ChaosLibCacheRegistry.getInstance().modelCache().get(appearance.model()),
                animationData, appearance.clip(), appearance.texture(),
                new ChaosMaterial(appearance.texture(), appearance.materialMode()).renderType(),
                appearance.boundingRadius());
        GeoAnimationData.AnimationClip clip = animationData == null || appearance.clip() == null
                ? null : animationData.get(appearance.clip());
        // A negative length is clamped to 0, so the pass is treated as static.
        float clipLengthSeconds = clip == null ? 0.0F : Math.max(clip.lengthSeconds(), 0.0F);
        DrawSlotBinding binding = new DrawSlotBinding(drawSlot, clipLengthSeconds);
        DRAW_SLOTS_BY_APPEARANCE.put(appearance, binding);
        return binding;
    }

    /** The entity cutout render type for the given texture. */
    public static RenderType volumeRenderType(final ResourceLocation texture) {
        return RenderType.entityCutout(texture);
    }
}
