/*
 * Queues block entities whose retained draw instances need rebuilding or dropping, then applies
 * those changes to a render backend in one flush. The DIRTY and REMOVED sets are changed only
 * while holding DIRTY's lock, while INSTANCES is touched only by flush and clear, outside the
 * lock. flush takes and empties both sets, releases removed entries first, then refreshes dirty
 * ones. A refresh always releases an entity's old slots before registering one draw and one
 * instance per enabled renderer pass, and records each slot pair so the next release can remove
 * it.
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

/** Tracks the retained draw instances of block entities and keeps them in sync with the backend. */
@ClientOnly
public final class ChaosRetainedBlockEntityManager {
    /** One admitted pass of one retained block entity, kept so it can be released on refresh. */
    private record Instance(int drawSlot, int instanceSlot) {
    }

    /**
     * Both sets compare by identity, so equals overrides on block entities cannot merge distinct
     * entries; DIRTY's monitor also guards REMOVED.
     */
    private static final Set<BlockEntity> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<BlockEntity> REMOVED = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Slots per block entity, keyed by identity. */
    private static final Map<BlockEntity, List<Instance>> INSTANCES = new IdentityHashMap<>();

    private ChaosRetainedBlockEntityManager() {
    }

    /**
     * Non-retained block entities are ignored here, so they never reach refresh.
     */
    public static void markDirty(BlockEntity blockEntity) {
        if (blockEntity instanceof ChaosRetainedBlockEntity) {
            synchronized (DIRTY) {
                DIRTY.add(blockEntity);
            }
        }
    }

    /**
     * Cancels a pending refresh so flush only releases the entity; a markDirty arriving after this
     * but before flush puts it back, and it is then released and refreshed.
     */
    public static void remove(BlockEntity blockEntity) {
        synchronized (DIRTY) {
            DIRTY.remove(blockEntity);
            REMOVED.add(blockEntity);
        }
    }

    public static void flush(ChaosRetainedRenderBackend backend) {
        BlockEntity[] removed;
        BlockEntity[] dirty;
        // Snapshotting and clearing under the lock means marks made during the backend calls below
        // wait for the next flush instead of being lost.
        synchronized (DIRTY) {
            removed = REMOVED.toArray(BlockEntity[]::new);
            REMOVED.clear();
            dirty = DIRTY.toArray(BlockEntity[]::new);
            DIRTY.clear();
        }
        // Releases run before refreshes, so an entity in both snapshots ends up with fresh slots
        // rather than none.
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
        release(backend, blockEntity);
        // Release has already run, so an entity that is removed (m_58901_ true), has no level, or
        // whose level's f_46443_ flag is false keeps no instances and no INSTANCES entry.
        if (blockEntity.m_58901_() || blockEntity.m_58904_() == null || !blockEntity.m_58904_().f_46443_) {
            return;
        }
        ChaosRetainedRenderer<BlockEntity, Object> renderer = ChaosRetainedBlockEntityRenderers.resolve(blockEntity.m_58903_());
        if (renderer == null) {
            return;
        }
        ChaosRetainedDefinition<BlockEntity, Object> definition = renderer.definition();
        Object state = definition.state().apply(blockEntity);
        BlockPos pos = blockEntity.m_58899_();
        // All six faces get the same light, sampled once at the block position.
        int packedLight = LevelRenderer.m_109541_(blockEntity.m_58904_(), pos);
        int[] faceLight = {packedLight, packedLight, packedLight, packedLight, packedLight, packedLight};
        List<Instance> admitted = new ArrayList<>();
        for (ChaosRenderPass<Object> pass : definition.passes()) {
            if (!pass.enabled().test(state)) {
                continue;
            }
            ChaosRetainedEntityAppearance appearance = definition.appearance(state, pass);
            GeoAnimationData animation = appearance.animation() == null ? null : GeoAnimationLoader.load(appearance.animation());
            int drawSlot = backend.registerDraw(
                GeoModelLoader.load(appearance.model()),
                animation,
                appearance.clip(),
                appearance.texture(),
                new ChaosMaterial(appearance.texture(), appearance.materialMode()).renderType(),
                appearance.boundingRadius()
            );
            // Without position phasing every instance starts at phase 0, so copies of the same
            // animation play in step.
            float phase = appearance.phaseByPosition()
                ? ChaosEnginePhase.forPosition(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                : 0.0f;
            int instanceSlot = backend.addInstance(
                drawSlot, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                0.0f, 0.0f, 0.0f, phase, appearance.animationSpeed(), appearance.tint(),
                packedLight, 0, faceLight, 0, false, 0.0f
            );
            admitted.add(new Instance(drawSlot, instanceSlot));
        }
        // Only block entities that admitted at least one pass keep an entry.
        if (!admitted.isEmpty()) {
            // The stored list is immutable, so release sees exactly the slots admitted here.
            INSTANCES.put(blockEntity, List.copyOf(admitted));
        }
    }

    /**
     * Forgets all queued work and slot records without calling the backend, so any slots still
     * held there are not removed by this method.
     */
    public static void clear() {
        synchronized (DIRTY) {
            DIRTY.clear();
            REMOVED.clear();
        }
        INSTANCES.clear();
    }
}
