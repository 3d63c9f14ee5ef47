/*
 * Chooses which per-part collision states a multipart entity exposes. When the entity's world has
 * a false f_46443_ flag, when the pose source is SERVER, or when the object is not an Entity, the
 * part manager's snapshots are returned as they are. Otherwise the states are rebuilt from the
 * entity's client pose snapshot. The rebuilt states live in a per-entity cache whose
 * ClientPartState objects are reused in place and refilled only when the snapshot token or the
 * entity's f_19797_ value changes, so later calls overwrite the list that was returned.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPoseSource;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Reuses the same part-state contract for collisions and hit testing. Server entities always expose
 * their authoritative server states. Client-side entities whose poses do not come from the server
 * instead read the most recent local/synced pose snapshot, resolve one state per part, and cache
 * those states by token and age so repeated collision queries do not allocate.
 */
public final class GeoMultipartCollisionView {
    /**
     * Keys are held weakly, so an entity's cache entry can go away once the entity is otherwise
     * unreachable.
     */
    private static final Map<Entity, ClientStateCache> CLIENT_STATES =
            new WeakHashMap<>();
    /**
     * A moving snapshot whose age lags the entity's f_19797_ by more than this yields no states.
     * For example, f_19797_ 125 with age 100 gives 25 > 20, so nothing collides.
     */
    private static final int MAX_POSE_AGE_TICKS = 20;

    private GeoMultipartCollisionView() {
    }

    /**
     * The client branch returns the shared cached list, which later calls refill, so callers
     * should read it at once rather than keep or modify it.
     */
    public static List<? extends GeoMultipartPartState> statesOf(GeoMultipartEntity multipart) {
        if (multipart instanceof Entity entity) {
            // Both a false f_46443_ flag and server-sourced poses use the authoritative snapshots;
            // only the remaining case rebuilds from local poses.
            if (!entity.m_9236_().f_46443_
                    || multipart.getMultipartPoseSource() == GeoMultipartPoseSource.SERVER) {
                return multipart.getMultipartPartManager().getPartSnapshots();
            }
            return clientStates(multipart, entity);
        }
        return multipart.getMultipartPartManager().getPartSnapshots();
    }

    private static List<? extends GeoMultipartPartState> clientStates(
            GeoMultipartEntity multipart, Entity entity) {
        GeoMultipartClientPoseStore.PoseSnapshot snapshot =
                GeoMultipartClientPoseStore.snapshot(entity);
        // No snapshot, or one without poses, yields no collidable parts rather than stale ones.
        if (snapshot == null || !snapshot.hasPoses()) {
            return List.of();
        }
        // A stopped snapshot skips the staleness check, so a frozen pose keeps colliding however
        // old it is.
        if (!snapshot.stopped() && entity.f_19797_ - snapshot.age() > MAX_POSE_AGE_TICKS) {
            return List.of();
        }

        ClientStateCache cache = CLIENT_STATES.computeIfAbsent(
                entity, ignored -> new ClientStateCache());
        // The token is compared by identity, so a hit needs the very same token object and the
        // same f_19797_; the list is therefore rebuilt at most once for each pair of those values.
        Object token = snapshot.cacheToken();
        if (cache.token == token && cache.age == entity.f_19797_) {
            return cache.states;
        }

        // Parts with no current pose for their tracked bone are skipped, so the state list can be
        // shorter than the part list and its indices need not match part order.
        List<? extends GeoEntityPart<?>> parts = multipart.getMultipartParts();
        int stateIndex = 0;
        for (GeoEntityPart<?> part : parts) {
            GeoTrackedBonePose trackedPose =
                    snapshot.getCurrentPoseOrNull(part.getTrackedBoneName());
            if (trackedPose == null) {
                continue;
            }
            GeoTrackedBonePose previousTrackedPose =
                    snapshot.getPreviousPoseOrNull(part.getTrackedBoneName());
            GeoTrackedBonePose pose = part.resolveTrackedPose(trackedPose);
            // Without a previous pose the current one stands in for it, so the part shows no
            // motion between the two.
            GeoTrackedBonePose previousPose = previousTrackedPose == null
                    ? pose
                    : part.resolveTrackedPose(previousTrackedPose);
            ClientPartState state;
            // Existing state objects are overwritten by index, and new ones are appended only when
            // the list is too short, so a grown list needs no further allocation.
            if (stateIndex < cache.states.size()) {
                state = cache.states.get(stateIndex);
            } else {
                state = new ClientPartState();
                cache.states.add(state);
            }
            state.set(part, pose, previousPose, part.computeEnclosingBox(pose));
            stateIndex++;
        }
        // Drops states left from an earlier build that had more posed parts; for example, 5 cached
        // and 3 filled removes indices 3 and 4.
        if (stateIndex < cache.states.size()) {
            cache.states.subList(stateIndex, cache.states.size()).clear();
        }
        // The token and age are stored only after the loop completes, so a build that throws
        // leaves them unchanged and forces a rebuild on the next call.
        cache.token = token;
        cache.age = entity.f_19797_;
        return cache.states;
    }

    /**
     * A mutable holder for the part-state contract; set replaces all four fields together so that
     * a reused instance never mixes two builds.
     */
    private static final class ClientPartState implements GeoMultipartPartState {
        private GeoEntityPart<?> part;
        private GeoTrackedBonePose pose;
        private GeoTrackedBonePose previousPose;
        private AABB enclosingBox;

        void set(GeoEntityPart<?> part,
                 GeoTrackedBonePose pose,
                 GeoTrackedBonePose previousPose,
                 AABB enclosingBox) {
            this.part = part;
            this.pose = pose;
            this.previousPose = previousPose;
            this.enclosingBox = enclosingBox;
        }

        @Override
        public GeoEntityPart<?> part() {
            return part;
        }

        @Override
        public GeoTrackedBonePose pose() {
            return pose;
        }

        @Override
        public GeoTrackedBonePose previousPose() {
            return previousPose;
        }

        @Override
        public AABB enclosingBox() {
            return enclosingBox;
        }
    }

    private static final class ClientStateCache {
        private final ArrayList<ClientPartState> states = new ArrayList<>();
        private Object token;
        /**
         * Starting at Integer.MIN_VALUE with a null token keeps a fresh cache from matching on
         * first use in practice.
         */
        private int age = Integer.MIN_VALUE;
    }
}
