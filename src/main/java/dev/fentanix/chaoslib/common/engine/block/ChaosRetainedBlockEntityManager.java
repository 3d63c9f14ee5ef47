/*
 * Keeps the retained render instances of block entities in step with their state. markDirty and
 * remove only record block entities in two identity sets, both guarded by the lock on DIRTY. flush
 * drains the sets and then does the backend work, releasing the instances of removed entities
 * first and then rebuilding dirty ones from their renderer's definition. INSTANCES remembers the
 * draw and instance slots each block entity owns, so that release can free exactly those later.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.engine.ChaosEnginePhase;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityAppearance;
import dev.fentanix.chaoslib.common.engine.render.ChaosMaterial;
import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

@ClientOnly
public final class ChaosRetainedBlockEntityManager {
    /**
     * The slot pair returned by the backend's registerDraw and addInstance, which removeInstance
     * needs later.
     */
    private record Instance(int drawSlot, int instanceSlot) {
    }

    /**
     * Identity sets compare entities by reference, and an entity marked twice before a flush is
     * rebuilt once.
     */
    private static final Set<BlockEntity> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<BlockEntity> REMOVED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<BlockEntity, List<Instance>> INSTANCES = new IdentityHashMap<>();

    private ChaosRetainedBlockEntityManager() {
    }

    public static void markDirty(BlockEntity blockEntity) {
        // Entities that are not ChaosRetainedBlockEntity are ignored.
        if (blockEntity instanceof ChaosRetainedBlockEntity) {
            synchronized (DIRTY) {
                DIRTY.add(blockEntity);
            }
        }
    }

    public static void remove(BlockEntity blockEntity) {
        // Dropping the pending refresh means flush does not rebuild an entity that is going away.
        synchronized (DIRTY) {
            DIRTY.remove(blockEntity);
            REMOVED.add(blockEntity);
        }
    }

    public static void flush(ChaosRetainedRenderBackend backend) {
        BlockEntity[] removed;
        BlockEntity[] dirty;
        synchronized (DIRTY) {
            // Taking a snapshot and clearing under the lock lets the backend calls run outside it;
            // marks made during the flush wait for the next flush.
            removed = REMOVED.toArray(BlockEntity[]::new);
            REMOVED.clear();
            dirty = DIRTY.toArray(BlockEntity[]::new);
            DIRTY.clear();
        }
        // Removals run before refreshes.
        for (BlockEntity blockEntity : removed) {
            release(backend, blockEntity);
        }
        for (BlockEntity blockEntity : dirty) {
            refresh(backend, blockEntity);
        }
    }

    private static void release(ChaosRetainedRenderBackend backend, BlockEntity blockEntity) {
        List<Instance> instances = INSTANCES.remove(blockEntity);
        if (instances != null) {
            for (Instance instance : instances) {
                backend.removeInstance(instance.drawSlot(), instance.instanceSlot());
            }
        }
    }

    private static void refresh(ChaosRetainedRenderBackend backend, BlockEntity blockEntity) {
        // Releasing first means a rebuild never leaves duplicate instances. An entity that is
        // removed, has no level or lives in a server level ends up with none.
        release(backend, blockEntity);
        if (blockEntity.isRemoved() || blockEntity.getLevel() == null || !blockEntity.getLevel().isClientSide) {
            return;
        }
        ChaosRetainedRenderer<BlockEntity, Object> renderer =
            ChaosRetainedBlockEntityRenderers.resolve(blockEntity.getType());
        if (renderer == null) {
            return;
        }
        ChaosRetainedDefinition<BlockEntity, Object> definition = renderer.definition();
        Object state = definition.state().apply(blockEntity);

        BlockPos pos = blockEntity.getBlockPos();
        int packedLight = LevelRenderer.getLightColor(blockEntity.getLevel(), pos);
        // Light is sampled once at the block position and reused for all six faces.
        int[] faceLight = new int[]{packedLight, packedLight, packedLight, packedLight, packedLight, packedLight};

        List<Instance> admitted = new ArrayList<>();
        // Each enabled pass adds one instance; passes whose predicate fails for the current state
        // add nothing.
        for (ChaosRenderPass<Object> pass : definition.passes()) {
            if (!pass.enabled().test(state)) {
                continue;
            }
            ChaosRetainedEntityAppearance appearance = definition.appearance(state, pass);
            GeoAnimationData animation = appearance.animation() == null
                ? null : GeoAnimationLoader.load(appearance.animation());
            // In the legacy backend, a repeat of the same model, clip, texture and render type
            // returns the existing draw slot instead of baking again.
            int drawSlot = backend.registerDraw(
                GeoModelLoader.load(appearance.model()),
                animation,
                appearance.clip(),
                appearance.texture(),
                new ChaosMaterial(appearance.texture(), appearance.materialMode()).renderType(),
                appearance.boundingRadius());
            // The phase comes from the block coordinates when enabled, and is zero otherwise.
            float phase = appearance.phaseByPosition()
                ? ChaosEnginePhase.forPosition(pos.getX(), pos.getY(), pos.getZ()) : 0.0F;
            // Instances get zero offset, no yaw, a cull mask of 0, no trigger and a resting cycle
            // of 0.
            int instanceSlot = backend.addInstance(drawSlot, pos.getX(), pos.getY(), pos.getZ(),
                0.0F, 0.0F, 0.0F, phase, appearance.animationSpeed(), appearance.tint(),
                packedLight, 0, faceLight, 0, false, 0.0F);
            admitted.add(new Instance(drawSlot, instanceSlot));
        }
        // An entity with no enabled pass gets no entry, so a later release finds null and does
        // nothing.
        if (!admitted.isEmpty()) {
            INSTANCES.put(blockEntity, List.copyOf(admitted));
        }
    }

    /**
     * Drops the bookkeeping without calling the backend, so any slots still held there are left to
     * the backend's own clear.
     */
    public static void clear() {
        synchronized (DIRTY) {
            DIRTY.clear();
            REMOVED.clear();
        }
        INSTANCES.clear();
    }
}
