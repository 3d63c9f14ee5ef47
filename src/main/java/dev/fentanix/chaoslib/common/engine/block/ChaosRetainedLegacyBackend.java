/*
 * Draws retained instances through the world render dispatcher and stores each instance as one
 * index across parallel primitive arrays. registerDraw shares draw groups by model, clip, texture
 * and render type, and bakes a clip into 64 evenly spaced poses up front, or a single rest pose
 * without a clip. addInstance and removeInstance hand out and recycle slots through a free list
 * below highWater. On each frame, render prepares every group's pose tokens and walks the slots,
 * skipping free, distant and off-frustum ones. For each slot left it picks the pose bucket for its
 * current cycle, which either loops with time or eases toward an open or closed target for
 * triggered instances.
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
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

@ClientOnly
public final class ChaosRetainedLegacyBackend implements ChaosRetainedRenderBackend {
    /**
     * A clip is sampled at 64 fixed times, so the drawn pose advances in steps of one sixty-fourth
     * of the cycle.
     */
    private static final int POSE_BUCKETS = 64;
    private static final int INITIAL_CAPACITY = 1024;

    /**
     * A group's index in this list is its draw slot; groupByKey maps each key to that index, and
     * groups are only removed all at once by clear.
     */
    private final List<DrawGroup> groups = new ArrayList<>();
    private final Map<DrawKey, Integer> groupByKey = new HashMap<>();
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Matrix4f combinedMatrix = new Matrix4f();
    private final Matrix4f poseMatrix = new Matrix4f();

    /**
     * Index i of every per-instance array below describes instance slot i.
     */
    private int[] blockX = new int[INITIAL_CAPACITY];
    private int[] blockY = new int[INITIAL_CAPACITY];
    private int[] blockZ = new int[INITIAL_CAPACITY];
    /**
     * A value of -1 marks a slot as free or never used, and render, retrigger and removeInstance
     * check for it.
     */
    private int[] drawSlot = new int[INITIAL_CAPACITY];
    private int[] tint = new int[INITIAL_CAPACITY];
    private int[] packedLight = new int[INITIAL_CAPACITY];
    /**
     * The number of quarter turns about Y, kept in the range 0 to 3.
     */
    private byte[] yawSteps = new byte[INITIAL_CAPACITY];
    private float[] offsetX = new float[INITIAL_CAPACITY];
    private float[] offsetY = new float[INITIAL_CAPACITY];
    private float[] offsetZ = new float[INITIAL_CAPACITY];
    private float[] phase = new float[INITIAL_CAPACITY];
    private float[] animationSpeed = new float[INITIAL_CAPACITY];
    /**
     * triggerTime and startCycle hold the eased animation: the cycle moves from startCycle to the
     * target over 1/animationSpeed seconds starting at triggerTime.
     */
    private float[] triggerTime = new float[INITIAL_CAPACITY];
    private float[] startCycle = new float[INITIAL_CAPACITY];
    private boolean[] triggered = new boolean[INITIAL_CAPACITY];
    private boolean[] targetOpen = new boolean[INITIAL_CAPACITY];

    /**
     * A stack of freed slots below highWater, reused before any new slot is taken.
     */
    private int[] freeSlots = new int[256];
    private int freeCount;
    /**
     * One past the highest slot handed out since the last clear; loops over instances stop here.
     */
    private int highWater;

    public ChaosRetainedLegacyBackend() {
        // Filling with -1 makes every unallocated slot read as free.
        Arrays.fill(drawSlot, -1);
    }

    @Override
    public int registerDraw(BakedGeoModel model, @Nullable GeoAnimationData animationData,
                            @Nullable String clipName, ResourceLocation texture,
                            RenderType renderType, float boundingRadius) {
        // The animation data and bounding radius are not part of the key, so a repeat call returns
        // the first group with its settings unchanged.
        DrawKey key = new DrawKey(model, clipName, texture, renderType);
        Integer existing = groupByKey.get(key);
        if (existing != null) {
            return existing;
        }
        ChaosGpuGeoMesh mesh = ChaosGpuGeoMesh.getOrCreate(model);
        GeoAnimationData.AnimationClip clip =
            animationData == null || clipName == null ? null : animationData.get(clipName);
        int bucketCount = clip == null ? 1 : POSE_BUCKETS;
        // The length is kept at or above 0.001 seconds; a 2-second clip gives bucket 16 the time 2
        // * 16 / 64 = 0.5 seconds.
        float clipLength = clip == null ? 0.0F : Math.max(0.001F, clip.lengthSeconds());

        float[][] rawPoses = new float[bucketCount][];
        PoseKey[] poseKeys = new PoseKey[bucketCount];
        try {
            for (int bucket = 0; bucket < bucketCount; bucket++) {
                // Resetting before each sample stops bone changes from one bucket leaking into the
                // next. The finally block leaves the model at rest even if sampling throws.
                model.resetPose();
                if (clip != null) {
                    float time = clipLength * bucket / bucketCount;
                    GeoAnimationRuntime.applyClipPose(animationData, clipName, time, model::getBone);
                }
                rawPoses[bucket] = ChaosGpuPoseDataCache.createBonePoseData(model, mesh);
                poseKeys[bucket] = new PoseKey(key, bucket);
            }
        } finally {
            model.resetPose();
        }

        int slot = groups.size();
        // The pose tokens start empty and are filled at the start of each render.
        groups.add(new DrawGroup(mesh, texture, renderType, boundingRadius, rawPoses, poseKeys, new Object[bucketCount]));
        groupByKey.put(key, slot);
        return slot;
    }

    @Override
    public int addInstance(int drawSlot, int blockX, int blockY, int blockZ,
                           float offsetX, float offsetY, float offsetZ,
                           float phaseSeconds, float animationSpeed, int tint, int packedLight, int yawSteps,
                           int[] faceLight, int cullMask, boolean triggered, float restingCycle) {
        int slot = allocate();
        this.blockX[slot] = blockX;
        this.blockY[slot] = blockY;
        this.blockZ[slot] = blockZ;
        this.drawSlot[slot] = drawSlot;
        this.offsetX[slot] = offsetX;
        this.offsetY[slot] = offsetY;
        this.offsetZ[slot] = offsetZ;
        this.phase[slot] = phaseSeconds;
        this.animationSpeed[slot] = animationSpeed;
        this.tint[slot] = tint;
        this.packedLight[slot] = packedLight;
        // Masking keeps only the low two bits, so 5 becomes 1 quarter turn.
        this.yawSteps[slot] = (byte) (yawSteps & 3);
        this.triggered[slot] = triggered;
        // A resting cycle of 0.5 or more counts as open. For example 0.7 eases from 0.7 up to 1,
        // while 1 simply holds at 1.
        this.targetOpen[slot] = restingCycle >= 0.5F;
        this.triggerTime[slot] = ChaosEngineConfig.currentAnimationSeconds();
        this.startCycle[slot] = restingCycle;
        return slot;
    }

    @Override
    public void retrigger(int instanceSlot, boolean targetOpen) {
        // Out-of-range, free and non-triggered slots are ignored.
        if (instanceSlot < 0 || instanceSlot >= highWater
            || drawSlot[instanceSlot] < 0 || !triggered[instanceSlot]) {
            return;
        }
        float now = ChaosEngineConfig.currentAnimationSeconds();
        float previousTarget = this.targetOpen[instanceSlot] ? 1.0F : 0.0F;
        float progress = Math.max(0.0F, Math.min(1.0F, (now - triggerTime[instanceSlot]) * animationSpeed[instanceSlot]));
        // The cycle currently shown becomes the new start, so a reversal has no jump. For example,
        // with a start of 0, an open target, speed 2 and 0.25 seconds elapsed, progress is 0.5 and
        // the start becomes 0.5.
        startCycle[instanceSlot] += (previousTarget - startCycle[instanceSlot]) * progress;
        triggerTime[instanceSlot] = now;
        this.targetOpen[instanceSlot] = targetOpen;
    }

    @Override
    public void removeInstance(int drawSlot, int instanceSlot) {
        // Only the instance slot is used here. A slot that is already free returns early, so it
        // can never enter the free list twice.
        if (instanceSlot < 0 || instanceSlot >= highWater || this.drawSlot[instanceSlot] < 0) {
            return;
        }
        this.drawSlot[instanceSlot] = -1;
        // The free list doubles when full.
        if (freeCount == freeSlots.length) {
            freeSlots = Arrays.copyOf(freeSlots, freeSlots.length * 2);
        }
        freeSlots[freeCount++] = instanceSlot;
    }

    @Override
    public void clear() {
        // Only drawSlot up to highWater is reset and no array shrinks; the other per-instance
        // values are overwritten by the next addInstance.
        Arrays.fill(drawSlot, 0, highWater, -1);
        groups.clear();
        groupByKey.clear();
        highWater = 0;
        freeCount = 0;
    }

    @Override
    public void render(ChaosWorldRenderContext context) {
        Camera camera = context.camera();
        // Nothing is drawn without a camera or pose stack, or when no slot was ever allocated.
        if (camera == null || context.poseStack() == null || highWater == 0) {
            return;
        }
        Matrix4f localView = context.poseStack().last().pose();
        // The frustum is built from projection, model-view and the pose stack's current matrix, so
        // it tests camera-relative positions like the ones computed below.
        combinedMatrix.set(context.projectionMatrix())
            .mul(RenderSystem.getModelViewMatrix())
            .mul(localView);
        frustum.set(combinedMatrix);

        double cameraX = camera.getPosition().x;
        double cameraY = camera.getPosition().y;
        double cameraZ = camera.getPosition().z;
        float maxDistance = ChaosEngineConfig.getMaxRenderDistanceBlocks();
        float maxDistanceSquared = maxDistance * maxDistance;
        float animationTime = ChaosEngineConfig.currentAnimationSeconds();

        // Instance tint is applied through the global shader color, so restore it afterwards.
        float[] previousColor = RenderSystem.getShaderColor().clone();

        // Tokens are prepared for every bucket of every group each frame, and the raw pose floats
        // stand in when no uploaded token is returned.
        for (DrawGroup group : groups) {
            for (int bucket = 0; bucket < group.rawPoses.length; bucket++) {
                Object uploaded = ChaosGpuAnimationPoseStorage.prepareUploadedPoseToken(
                    group.mesh, group.rawPoses[bucket], group.poseKeys[bucket], group.poseKeys[bucket]);
                group.poseTokens[bucket] = uploaded == null ? group.rawPoses[bucket] : uploaded;
            }
        }

        for (int slot = 0; slot < highWater; slot++) {
            int groupIndex = drawSlot[slot];
            if (groupIndex < 0) {
                continue;
            }
            DrawGroup group = groups.get(groupIndex);
            // The subtraction runs in double before the float cast, so the relative position keeps
            // precision far from the world origin.
            float relativeX = (float) ((blockX[slot] + offsetX[slot]) - cameraX);
            float relativeY = (float) ((blockY[slot] + offsetY[slot]) - cameraY);
            float relativeZ = (float) ((blockZ[slot] + offsetZ[slot]) - cameraZ);
            float distanceSquared = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
            // Comparing squared distances avoids a square root per instance.
            if (distanceSquared > maxDistanceSquared
                || !frustum.testSphere(relativeX, relativeY, relativeZ, group.boundingRadius)) {
                continue;
            }

            int packedTint = tint[slot];
            // The tint is unpacked as RRGGBBAA, so 0xFF8000FF becomes (1.0, 0.502, 0.0, 1.0).
            RenderSystem.setShaderColor(
                ((packedTint >>> 24) & 0xFF) / 255.0F,
                ((packedTint >>> 16) & 0xFF) / 255.0F,
                ((packedTint >>> 8) & 0xFF) / 255.0F,
                (packedTint & 0xFF) / 255.0F);

            float cycle;
            if (triggered[slot]) {
                // Progress is clamped to the range 0 to 1, so a finished transition holds at its
                // target.
                float progress = Math.max(0.0F, Math.min(1.0F,
                    (animationTime - triggerTime[slot]) * animationSpeed[slot]));
                float targetCycle = targetOpen[slot] ? 1.0F : 0.0F;
                cycle = startCycle[slot] + (targetCycle - startCycle[slot]) * progress;
            } else {
                // The looping cycle keeps only the fractional part. For example, time 10.3, speed
                // 0.5 and phase 0.2 give 5.35, which becomes 0.35.
                cycle = animationTime * animationSpeed[slot] + phase[slot];
                cycle -= (float) Math.floor(cycle);
            }

            // A cycle of 0.35 picks bucket 22 (from 22.4). A cycle of exactly 1.0 would give 64
            // and is clamped to 63, and single-bucket groups always use 0.
            int bucket = Math.min((int) (cycle * group.poseTokens.length), group.poseTokens.length - 1);
            poseMatrix.set(localView)
                .translate(relativeX, relativeY, relativeZ)
                .rotateY(yawSteps[slot] * 1.5707964F);
            ChaosGpuWorldRenderDispatcher.enqueue(group.renderType, group.mesh, group.texture,
                null, poseMatrix, packedLight[slot], null, group.poseTokens[bucket],
                null, 0.0F, OverlayTexture.NO_OVERLAY, ChaosShaderRenderPhase.BLOCK_ENTITIES, 1.0F);
        }

        RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
        // Only when a shader pack pipeline is active is the queued main pass flushed here.
        if (ChaosGpuRenderRuntime.isShaderPackPipelineActive()) {
            ChaosGpuWorldRenderDispatcher.flushShaderPackMain(ChaosShaderRenderPhase.BLOCK_ENTITIES);
        }
    }

    @Override
    public void close() {
        clear();
    }

    private int allocate() {
        if (freeCount > 0) {
            return freeSlots[--freeCount];
        }
        if (highWater == drawSlot.length) {
            // Capacity grows by half plus 256, so 1024 becomes 1792.
            grow(highWater + (highWater >> 1) + 256);
        }
        return highWater++;
    }

    private void grow(int capacity) {
        int oldCapacity = drawSlot.length;
        blockX = Arrays.copyOf(blockX, capacity);
        blockY = Arrays.copyOf(blockY, capacity);
        blockZ = Arrays.copyOf(blockZ, capacity);
        drawSlot = Arrays.copyOf(drawSlot, capacity);
        // New drawSlot entries are marked free, since Arrays.copyOf pads an int array with zeros
        // and 0 would read as draw group 0.
        Arrays.fill(drawSlot, oldCapacity, capacity, -1);
        tint = Arrays.copyOf(tint, capacity);
        packedLight = Arrays.copyOf(packedLight, capacity);
        yawSteps = Arrays.copyOf(yawSteps, capacity);
        offsetX = Arrays.copyOf(offsetX, capacity);
        offsetY = Arrays.copyOf(offsetY, capacity);
        offsetZ = Arrays.copyOf(offsetZ, capacity);
        phase = Arrays.copyOf(phase, capacity);
        animationSpeed = Arrays.copyOf(animationSpeed, capacity);
        triggerTime = Arrays.copyOf(triggerTime, capacity);
        startCycle = Arrays.copyOf(startCycle, capacity);
        triggered = Arrays.copyOf(triggered, capacity);
        targetOpen = Arrays.copyOf(targetOpen, capacity);
    }

    private record DrawKey(BakedGeoModel model, @Nullable String clipName, ResourceLocation texture, RenderType renderType) {
    }

    private record PoseKey(DrawKey drawKey, int bucket) {
    }

    private record DrawGroup(ChaosGpuGeoMesh mesh, ResourceLocation texture, RenderType renderType,
                             float boundingRadius, float[][] rawPoses, PoseKey[] poseKeys,
                             Object[] poseTokens) {
    }
}
