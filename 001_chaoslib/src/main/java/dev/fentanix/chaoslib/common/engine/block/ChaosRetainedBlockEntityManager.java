/*
 * Keeps each queued block entity's retained render instances in step with its current state.
 * markDirty and remove only queue entities in two identity sets, under a lock on DIRTY. flush
 * takes a snapshot of both queues and then works on the calling thread: it releases the removed
 * entities first and rebuilds the dirty ones against the given backend. INSTANCES records the
 * (draw slot, instance slot) pairs the backend returned for each entity, so a later release
 * removes exactly those instances. clear forgets the queues and the map without telling the
 * backend.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ClientOnly
public final class ChaosRetainedBlockEntityManager {
	/**
	 * Pairs the index returned by registerDraw with the one returned by addInstance;
	 * removeInstance later receives both.
	 */
	private record Instance(int drawSlot, int instanceSlot) {
	}

	/**
	 * Identity sets compare entities by reference, not equals, and fold repeated markDirty calls
	 * before a flush into one entry; the DIRTY monitor also guards REMOVED.
	 */
	private static final Set<net.minecraft.class_2586> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final Set<net.minecraft.class_2586> REMOVED = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Read and written without the lock, only from flush and clear; an entity gets an entry only
	 * when at least one pass produced an instance.
	 */
	private static final Map<net.minecraft.class_2586, List<Instance>> INSTANCES = new IdentityHashMap<>();

	private ChaosRetainedBlockEntityManager() {
	}

	public static void markDirty(net.minecraft.class_2586 blockEntity) {
		// Entities that do not implement ChaosRetainedBlockEntity are ignored and never get
		// instances.
		if (blockEntity instanceof dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntity) {
			synchronized (DIRTY) {
				DIRTY.add(blockEntity);
			}
		}
	}

	/**
	 * No type check here; dropping the pending dirty entry keeps flush from rebuilding an entity
	 * queued for removal, unless markDirty adds it again before the flush.
	 */
	public static void remove(net.minecraft.class_2586 blockEntity) {
		synchronized (DIRTY) {
			DIRTY.remove(blockEntity);
			REMOVED.add(blockEntity);
		}
	}

	public static void flush(dev.fentanix.chaoslib.common.engine.block.ChaosRetainedRenderBackend backend) {
		net.minecraft.class_2586[] removed;
		net.minecraft.class_2586[] dirty;
		// Snapshot and clear inside the lock, so calls made while the backend is working land in
		// the next flush.
		synchronized (DIRTY) {
			removed = REMOVED.toArray(net.minecraft.class_2586[]::new);
			REMOVED.clear();
			dirty = DIRTY.toArray(net.minecraft.class_2586[]::new);
			DIRTY.clear();
		}

		// Removals run before refreshes; an entity in both snapshots is released and then rebuilt.
		for (net.minecraft.class_2586 blockEntity : removed) {
			release(backend, blockEntity);
		}

		for (net.minecraft.class_2586 blockEntity : dirty) {
			refresh(backend, blockEntity);
		}
	}

	private static void release(dev.fentanix.chaoslib.common.engine.block.ChaosRetainedRenderBackend backend, net.minecraft.class_2586 blockEntity) {
		// A null result means nothing was admitted for this entity, so there is nothing to remove.
		List<Instance> instances = INSTANCES.remove(blockEntity);
		if (instances != null) {
			for (Instance instance : instances) {
				backend.removeInstance(instance.drawSlot(), instance.instanceSlot());
			}
		}
	}

	private static void refresh(dev.fentanix.chaoslib.common.engine.block.ChaosRetainedRenderBackend backend, net.minecraft.class_2586 blockEntity) {
		// Releasing before rebuilding prevents duplicate instances; every early return below
		// leaves the entity with none.
		release(backend, blockEntity);
		// Stops when method_11015() is true, when method_10997() is null, or when its field_9236
		// is false.
		if (blockEntity.method_11015() || blockEntity.method_10997() == null || !blockEntity.method_10997().field_9236) {
			return;
		}

		// Looks up the renderer by the entity's method_11017() type; the result is null for types
		// that were never registered.
		dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer<net.minecraft.class_2586, Object> renderer = dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityRenderers.resolve(blockEntity.method_11017());
		if (renderer == null) {
			return;
		}

		dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition<net.minecraft.class_2586, Object> definition = renderer.definition();
		// The state is computed once and shared by every pass's enabled test and appearance
		// lookup.
		Object state = definition.state().apply(blockEntity);
		net.minecraft.class_2338 pos = blockEntity.method_11016();
		int packedLight = net.minecraft.class_761.method_23794(blockEntity.method_10997(), pos);
		// The one light value from class_761.method_23794 is repeated for all six face entries.
		int[] faceLight = { packedLight, packedLight, packedLight, packedLight, packedLight, packedLight };

		List<Instance> admitted = new ArrayList<>();

		// Each enabled pass adds one draw and one instance; the backend returns the existing draw
		// slot for an equal model, clip, texture and render type.
		for (dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass<Object> pass : definition.passes()) {
			if (!pass.enabled().test(state)) {
				continue;
			}

			dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityAppearance appearance = definition.appearance(state, pass);
			dev.fentanix.chaoslib.common.client.animation.GeoAnimationData animation = appearance.animation() == null
					? null
					: dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader.load(appearance.animation());

			int drawSlot = backend.registerDraw(
					dev.fentanix.chaoslib.common.loading.GeoModelLoader.load(appearance.model()),
					animation,
					appearance.clip(),
					appearance.texture(),
					new dev.fentanix.chaoslib.common.engine.render.ChaosMaterial(appearance.texture(), appearance.materialMode()).renderType(),
					appearance.boundingRadius());

			// Without phaseByPosition every instance starts at phase 0, so instances that share a
			// clip animate in step.
			float phase = appearance.phaseByPosition()
					? dev.fentanix.chaoslib.common.engine.ChaosEnginePhase.forPosition(pos.method_10263(), pos.method_10264(), pos.method_10260())
					: 0.0F;

			// Offsets, yaw steps and cull mask are 0 and triggered is false, so the instance loops
			// its clip; restingCycle 0 is unused on that path.
			int instanceSlot = backend.addInstance(
					drawSlot,
					pos.method_10263(),
					pos.method_10264(),
					pos.method_10260(),
					0.0F,
					0.0F,
					0.0F,
					phase,
					appearance.animationSpeed(),
					appearance.tint(),
					packedLight,
					0,
					faceLight,
					0,
					false,
					0.0F);
			admitted.add(new Instance(drawSlot, instanceSlot));
		}

		// The stored copy is unmodifiable; a refresh that admits nothing leaves no entry behind.
		if (!admitted.isEmpty()) {
			INSTANCES.put(blockEntity, List.copyOf(admitted));
		}
	}

	/**
	 * Backend instances are not removed here, so slots still held in the backend can no longer be
	 * released through this class.
	 */
	public static void clear() {
		synchronized (DIRTY) {
			DIRTY.clear();
			REMOVED.clear();
		}
		INSTANCES.clear();
	}
}
