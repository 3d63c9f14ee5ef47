package dev.fentanix.chaoslib.common.client.multipart;

import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The client's bone poses of each multipart entity, in three layers: authoritative (from server snapshots), predicted
 * (evaluated locally) and visual (sampled from what is rendered). Each layer keeps the current and previous pose per
 * bone and the entity tick it was last updated at. Snapshots for a rig whose definition has not arrived wait here
 * until {@link #onDefinitionAvailable}.
 */
@ClientOnly
public final class GeoMultipartClientPoseStore {
    /**
     * Weak keys let an unloaded entity's poses be collected; iterating a synchronized map needs a
     * lock on STORE, which the methods below hold.
     */
    private static final Map<Entity, Poses> STORE = Collections.synchronizedMap(new WeakHashMap<>());

    private GeoMultipartClientPoseStore() {
    }

    /** Bone poses as collision reads them. */
    public interface PoseSnapshot {
        boolean hasPoses();

        /** The server said the entity's parts stopped moving; the poses do not go stale. */
        boolean stopped();

        /** The entity tick of the last update. */
        int age();

        /** Changes whenever the poses change. */
        Object cacheToken();

        @Nullable
        GeoTrackedBonePose getCurrentPoseOrNull(String boneName);

        @Nullable
        GeoTrackedBonePose getPreviousPoseOrNull(String boneName);
    }

    private static final class Layer implements PoseSnapshot {
        private Map<String, GeoTrackedBonePose> current = Map.of();
        private Map<String, GeoTrackedBonePose> previous = Map.of();
        private int age;
        private boolean stopped;
        private Object token = new Object();

        /**
         * The old current becomes previous even for a delta; a delta merges into a copy, so
         * current is replaced and never mutated.
         */
        private void update(Map<String, GeoTrackedBonePose> poses, int tick, boolean replace) {
            previous = current;
            Map<String, GeoTrackedBonePose> next = replace ? new HashMap<>() : new HashMap<>(current);
            next.putAll(poses);
            current = next;
            age = tick;
            // A new token on every update tells caches keyed on it to rebuild.
            token = new Object();
        }

        @Override
        public boolean hasPoses() {
            return !current.isEmpty();
        }

        @Override
        public boolean stopped() {
            return stopped;
        }

        @Override
        public int age() {
            return age;
        }

        @Override
        public Object cacheToken() {
            return token;
        }

        @Override
        public GeoTrackedBonePose getCurrentPoseOrNull(String boneName) {
            return current.get(boneName);
        }

        @Override
        public GeoTrackedBonePose getPreviousPoseOrNull(String boneName) {
            GeoTrackedBonePose pose = previous.get(boneName);
            // A bone first seen in the latest update falls back to its current pose, so it shows
            // no motion.
            return pose != null ? pose : current.get(boneName);
        }
    }

    private static final class Poses {
        private final Layer authoritative = new Layer();
        private final Layer predicted = new Layer();
        private final Layer visual = new Layer();
        @Nullable
        private PendingSnapshot pending;
    }

    /** A snapshot that waits for its rig's definition. */
    public record PendingSnapshot(ResourceLocation definitionId, long rigHash, Runnable apply) {
    }

    private static Poses poses(Entity entity) {
        // computeIfAbsent on the synchronized map runs under its lock, so each entity gets exactly
        // one Poses.
        return STORE.computeIfAbsent(entity, ignored -> new Poses());
    }

    /** The poses collision should use: current predicted poses, else authoritative ones, else visual ones; null if none. */
    @Nullable
    public static PoseSnapshot snapshot(Entity entity) {
        Poses poses = STORE.get(entity);
        if (poses == null) return null;
        // Predictions count only if made at or after the entity's current tick; older ones yield
        // to server poses, which are used at any age.
        if (poses.predicted.hasPoses() && poses.predicted.age >= entity.tickCount) return poses.predicted;
        if (poses.authoritative.hasPoses()) return poses.authoritative;
        return poses.visual.hasPoses() ? poses.visual : null;
    }

    public static void updatePredicted(Entity entity, Map<String, GeoTrackedBonePose> bonePoses) {
        poses(entity).predicted.update(bonePoses, entity.tickCount, true);
    }

    public static boolean hasCurrentPredictedPose(Entity entity) {
        Poses poses = STORE.get(entity);
        return poses != null && poses.predicted.hasPoses() && poses.predicted.age >= entity.tickCount;
    }

    public static void updateVisual(Entity entity, Map<String, GeoTrackedBonePose> bonePoses) {
        poses(entity).visual.update(bonePoses, entity.tickCount, true);
    }

    /** Applies server poses: a full snapshot replaces the layer, a delta patches it; {@code stopped} marks it at rest. */
    public static void updateAuthoritative(Entity entity, Map<String, GeoTrackedBonePose> bonePoses, boolean full, boolean stopped) {
        Layer layer = poses(entity).authoritative;
        // An empty delta only refreshes age: current, previous and token stay, so cached results
        // hold. A full snapshot with no entries empties the layer.
        if (!bonePoses.isEmpty() || full) layer.update(bonePoses, entity.tickCount, full);
        else layer.age = entity.tickCount;
        // Set on every call, deltas included.
        layer.stopped = stopped;
    }

    /** Holds a snapshot until the definition of its rig arrives; a newer one replaces it. */
    public static void defer(Entity entity, PendingSnapshot snapshot) {
        // One waiting snapshot per entity.
        poses(entity).pending = snapshot;
    }

    /** Applies the snapshots that waited for this definition. */
    public static void onDefinitionAvailable(ResourceLocation definitionId, long rigHash) {
        Runnable[] ready;
        synchronized (STORE) {
            // Both the definition id and the rig hash must match.
            ready = STORE.values().stream()
                    .filter(poses -> poses.pending != null && poses.pending.definitionId().equals(definitionId) && poses.pending.rigHash() == rigHash)
                    .map(poses -> {
                        Runnable apply = poses.pending.apply();
                        // Cleared under the lock so each waiting snapshot runs at most once.
                        poses.pending = null;
                        return apply;
                    })
                    .toArray(Runnable[]::new);
        }
        // Run after the lock is released; each one writes back into the store.
        for (Runnable apply : ready) {
            apply.run();
        }
    }

    /** Forgets every server pose and waiting snapshot, as when the client joins another server. */
    public static void clearAuthoritative() {
        synchronized (STORE) {
            for (Poses poses : STORE.values()) {
                // Predicted and visual layers are kept.
                poses.authoritative.current = Map.of();
                poses.authoritative.previous = Map.of();
                poses.authoritative.stopped = false;
                poses.pending = null;
            }
        }
    }
}
