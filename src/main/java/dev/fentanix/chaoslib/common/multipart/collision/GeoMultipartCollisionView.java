/*
 * Chooses where multipart collision reads part poses. Server-side entities, entities whose pose
 * source is SERVER, and multiparts that are not Entities use the part manager's snapshots. Client
 * entities are built from the client pose store instead: each part's tracked bone pose is resolved
 * into a part state with an enclosing box. These states are cached per entity and rebuilt at most
 * once per tick for each snapshot token, and stale or empty snapshots give no parts at all.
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
 * Resolves the part poses used for collision on the current side.
 */
public final class GeoMultipartCollisionView {
    /**
     * WeakHashMap keys are held weakly, so an entity's cache entry can go away once nothing else
     * references that entity.
     */
    private static final Map<Entity, ClientStateCache> CLIENT_STATES = new WeakHashMap<>();

    /**
     * Maximum age, in ticks, before client part poses are treated as stale.
     */
    private static final int MAX_POSE_AGE_TICKS = 20;

    private GeoMultipartCollisionView() {
    }

    public static List<? extends GeoMultipartPartState> statesOf(GeoMultipartEntity multipart) {
        if (multipart instanceof Entity entity && (entity.level().isClientSide && multipart.getMultipartPoseSource() != GeoMultipartPoseSource.SERVER))
            return clientStates(multipart, entity);

        return multipart.getMultipartPartManager().getPartSnapshots();
    }

    private static List<? extends GeoMultipartPartState> clientStates(GeoMultipartEntity multipart, Entity entity) {
        GeoMultipartClientPoseStore.PoseSnapshot snapshot = GeoMultipartClientPoseStore.snapshot(entity);
        if (snapshot == null || !snapshot.hasPoses()) return List.of();
        // A stopped snapshot is exempt from the age limit; otherwise, for example, tickCount 130
        // with snapshot age 105 gives 25 > 20, and no parts are returned.
        if (!snapshot.stopped() && entity.tickCount - snapshot.age() > MAX_POSE_AGE_TICKS) return List.of();

        ClientStateCache cache = CLIENT_STATES.computeIfAbsent(entity, ignored -> new ClientStateCache());
        Object token = snapshot.cacheToken();
        // The token is compared by identity; the cached list is reused only for the same snapshot
        // token in the same entity tick, and callers get that same list object.
        if (cache.token == token && cache.age == entity.tickCount) return cache.states;

        List<? extends GeoEntityPart<?>> parts = multipart.getMultipartParts();
        int index = 0;
        for (GeoEntityPart<?> part : parts) {
            GeoTrackedBonePose rawPose = snapshot.getCurrentPoseOrNull(part.getTrackedBoneName());
            if (rawPose == null) continue;

            GeoTrackedBonePose previousRawPose = snapshot.getPreviousPoseOrNull(part.getTrackedBoneName());
            GeoTrackedBonePose pose = part.resolveTrackedPose(rawPose);
            // When there is no previous bone pose, the current pose stands in for it, so previous
            // and current are equal.
            GeoTrackedBonePose previousPose = previousRawPose == null ? pose : part.resolveTrackedPose(previousRawPose);

            ClientPartState state;
            // State objects are reused by position. index counts only parts that have a current
            // pose, so with parts A, B, C where B has none, A fills slot 0 and C fills slot 1.
            if (index < cache.states.size())
                state = cache.states.get(index);
            else
                cache.states.add(state = new ClientPartState());

            state.set(part, pose, previousPose, part.computeEnclosingBox(pose));
            index++;
        }

        // Removes slots left over from a larger earlier build; if 3 states existed and only 2
        // parts resolved this time, slot 2 is cleared.
        if (index < cache.states.size()) cache.states.subList(index, cache.states.size()).clear();
        cache.token = token;
        cache.age = entity.tickCount;

        return cache.states;
    }

    /**
     * Mutable GeoMultipartPartState that set() refills on each rebuild, so its values change
     * whenever the cache is rebuilt.
     */
    private static final class ClientPartState implements GeoMultipartPartState {
        private GeoEntityPart<?> part;
        private GeoTrackedBonePose pose;
        private GeoTrackedBonePose previousPose;
        private AABB enclosingBox;

        void set(GeoEntityPart<?> part, GeoTrackedBonePose pose, GeoTrackedBonePose previousPose, AABB enclosingBox) {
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

    /**
     * Per-entity cache holding the reusable state list and the token and tick it was last built
     * for.
     */
    private static final class ClientStateCache {
        private final ArrayList<ClientPartState> states = new ArrayList<>();
        private Object token;
        /**
         * Starts at Integer.MIN_VALUE so a fresh cache, whose token is still null, is not taken as
         * already built for the entity's tick count.
         */
        private int age = Integer.MIN_VALUE;
    }
}
