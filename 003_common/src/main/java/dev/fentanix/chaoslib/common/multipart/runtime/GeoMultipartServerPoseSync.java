/*
 * Sends multipart part poses from the server to each player tracking the entity. It throttles by
 * distance-based intervals and by position and rotation thresholds. Before any snapshot, a player
 * whose known definition hash differs is sent the rig manifest. Each send is then a forced full
 * snapshot, a delta of parts that moved past the thresholds, or a single stopped packet once
 * nothing changes. State is kept weakly per entity and per player UUID, and entries for players
 * who no longer track the entity are pruned.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionRegistry;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionServerSync;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartPoseSnapshotS2CPacket;
import dev.fentanix.chaoslib.common.platform.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class GeoMultipartServerPoseSync {

    /**
     * Weak keys drop an entity's sync state once the entity is no longer referenced elsewhere.
     */
    private static final Map<Entity, State> STATES = new WeakHashMap<>();

    private GeoMultipartServerPoseSync() {
    }

    public static void tick(Entity entity, GeoMultipartEntity multipart) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // gameTime is this tick's stamp, used both for send timing and for marking players seen
        // this tick.
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        long gameTime = level.m_46467_();
        List<ServerPlayer> players = multipart.getMultipartTrackingPlayers(level);
        // Clearing on an empty player list means a player who starts tracking again gets the
        // manifest and a full snapshot.
        if (players.isEmpty()) {
            state.players.clear();
            return;
        }
        long rigHash = multipart.getMultipartPartManager().getRigHash();
        // Re-registers only when the rig hash differs from the cached entry, so a rig change
        // triggers new manifests through the hash check below.
        if (state.definition == null || state.definition.compactHash() != rigHash) {
            state.definition = GeoMultipartDefinitionRegistry.registerServer(
                    multipart.getMultipartPartManager().getDefinition());
        }
        long definitionHash = state.definition.compactHash();
        List<? extends GeoEntityPart<?>> parts = multipart.getMultipartParts();
        // Negative thresholds are clamped to zero before squaring, so the squared comparison never
        // treats a negative limit as larger than zero.
        double positionThreshold = Math.max(0.0D, multipart.getMultipartSyncPositionThreshold());
        double positionThresholdSq = positionThreshold * positionThreshold;
        float rotationThreshold = multipart.getMultipartSyncRotationThresholdDot();
        int intervalTicks = multipart.getMultipartSyncIntervalTicks();
        // The reduced interval is never shorter than the normal one, and the forced-full interval
        // is at least one tick.
        int reducedIntervalTicks = Math.max(intervalTicks, multipart.getMultipartReducedSyncIntervalTicks());
        double reducedDistanceSq = multipart.getMultipartReducedUpdateDistanceSquared();
        int forcedIntervalTicks = Math.max(1, multipart.getMultipartForcedSyncIntervalTicks());
        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
            ServerPlayer player = players.get(playerIndex);
            // Players farther than the reduced distance, compared squared, get the reduced
            // interval.
            int effectiveIntervalTicks = player.m_20280_(entity) > reducedDistanceSq
                    ? reducedIntervalTicks
                    : intervalTicks;
            PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
            playerState.seenTick = gameTime;
            if (!playerState.knowsDefinition(definitionHash)) {
                // The player gets the current rig definition before any pose snapshot that refers to it.
                GeoMultipartDefinitionServerSync.sendManifest(player, state.definition);
                playerState.onDefinitionChanged(definitionHash);
            }
            sendToPlayer(
                    entity,
                    player,
                    playerState,
                    parts,
                    gameTime,
                    definitionHash,
                    positionThresholdSq,
                    rotationThreshold,
                    effectiveIntervalTicks,
                    forcedIntervalTicks);
        }
        // Only runs when counts differ. Any state not stamped this tick belongs to a player who
        // stopped tracking; for example, 3 stored and 2 tracking removes one.
        if (state.players.size() != players.size()) {
            state.players.values().removeIf(playerState -> playerState.seenTick != gameTime);
        }
    }

    /**
     * A full snapshot is forced on the first send and whenever forcedIntervalTicks have passed
     * since the last full one. Otherwise a send is skipped inside the interval. The gameTime >=
     * lastSentTick test lets a backward time jump send, and an interval of 0 or less never skips.
     */
    private static void sendToPlayer(
            Entity entity,
            ServerPlayer player,
            PlayerState state,
            List<? extends GeoEntityPart<?>> parts,
            long gameTime,
            long definitionHash,
            double positionThresholdSq,
            float rotationThreshold,
            int intervalTicks,
            int forcedIntervalTicks) {
        boolean forceFull = state.lastFullTick == Long.MIN_VALUE
                || gameTime - state.lastFullTick >= forcedIntervalTicks;
        if (!forceFull && intervalTicks > 0
                && gameTime - state.lastSentTick < intervalTicks
                && gameTime >= state.lastSentTick) {
            return;
        }

        GeoTrackedBonePose[] last = state.lastSentFor(parts.size());
        ArrayList<GeoMultipartPoseSnapshotS2CPacket.Entry> entries = null;
        for (int i = 0; i < parts.size(); i++) {
            GeoEntityPart<?> part = parts.get(i);
            int partIndex = part.getPartIndex();
            // Parts whose index falls outside the remembered array are never sent.
            if (partIndex < 0 || partIndex >= last.length) {
                continue;
            }
            GeoTrackedBonePose current = part.getTrackedPose();
            GeoTrackedBonePose previous = last[partIndex];
            // The negated comparisons make a NaN distance or dot count as changed, so broken poses
            // are still sent.
            if (forceFull
                    || previous == null
                    || !(previous.squaredDistanceTo(current) <= positionThresholdSq)
                    || !(previous.rotationDot(current) >= rotationThreshold)) {
                if (entries == null) {
                    entries = new ArrayList<>(forceFull ? parts.size() : 4);
                }
                entries.add(new GeoMultipartPoseSnapshotS2CPacket.Entry(partIndex, current));
                // Only sent parts update their remembered pose, so slow drift builds up against
                // the last sent value until it crosses a threshold.
                last[partIndex] = current;
            }
        }

        if (entries != null) {
            Services.NETWORK.sendToPlayer(
                    player,
                    new GeoMultipartPoseSnapshotS2CPacket(
                            entity.m_19879_(),
                            definitionHash,
                            parts.size(),
                            gameTime,
                            forceFull,
                            false,
                            entries));
            // Any real send re-arms the stopped packet, so the next idle tick announces the stop
            // again.
            state.stopped = false;
            state.lastSentTick = gameTime;
            if (forceFull) {
                state.lastFullTick = gameTime;
            }
        } else if (!state.stopped) {
            Services.NETWORK.sendToPlayer(
                    player,
                    new GeoMultipartPoseSnapshotS2CPacket(
                            entity.m_19879_(),
                            definitionHash,
                            parts.size(),
                            gameTime,
                            false,
                            true,
                            List.of()));
            state.stopped = true;
            state.lastSentTick = gameTime;
        }
    }

    /**
     * Per-entity state: the registered definition and the sync state of each tracking player,
     * keyed by UUID.
     */
    private static final class State {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        private GeoMultipartDefinitionRegistry.Entry definition;
    }

    private static final class PlayerState {
        private GeoTrackedBonePose[] lastSent = new GeoTrackedBonePose[0];
        private long lastFullTick = Long.MIN_VALUE;
        private long lastSentTick = Long.MIN_VALUE;
        private long seenTick = Long.MIN_VALUE;
        private boolean stopped;
        private boolean definitionKnown;
        private long definitionHash;

        /**
         * A change in part count replaces the array, which drops all history so every part is sent
         * next time.
         */
        private GeoTrackedBonePose[] lastSentFor(int partCount) {
            if (lastSent.length != partCount) {
                lastSent = new GeoTrackedBonePose[partCount];
            }
            return lastSent;
        }

        private boolean knowsDefinition(long hash) {
            return definitionKnown && definitionHash == hash;
        }

        /**
         * Clears remembered poses and timing after a new manifest, so the next send is a forced
         * full snapshot that refers to the new definition.
         */
        private void onDefinitionChanged(long hash) {
            definitionKnown = true;
            definitionHash = hash;
            Arrays.fill(lastSent, null);
            lastFullTick = Long.MIN_VALUE;
            lastSentTick = Long.MIN_VALUE;
            stopped = false;
        }
    }
}
