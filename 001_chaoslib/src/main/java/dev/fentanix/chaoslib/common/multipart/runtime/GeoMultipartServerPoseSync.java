/*
 * Sends server-computed multipart part poses to each tracking player as snapshot packets. tick
 * keeps per-entity state in a weak map, re-registers the rig definition when its hash changes and
 * sends each player the manifest before any poses. sendToPlayer then decides per player whether
 * this tick is a full snapshot, a throttled delta or nothing. A delta includes only parts that
 * moved or turned past the entity's thresholds, compared with the last pose sent to that player.
 * When nothing changed, a single empty packet with the final flag set is sent, and idle ticks
 * after it send nothing until a change.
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

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-authoritative multipart pose synchronization.
 *
 * <p>The source is {@link GeoEntityPart#getTrackedPose()}. Parts whose pose
 * changed beyond the thresholds are sent at
 * {@link GeoMultipartEntity#getMultipartSyncIntervalTicks()} (or the reduced
 * interval for distant players); a full snapshot of all parts is sent at
 * {@link GeoMultipartEntity#getMultipartForcedSyncIntervalTicks()}.</p>
 */
public final class GeoMultipartServerPoseSync {
	/**
	 * Keyed weakly by entity, so removed entities drop their sync state.
	 */
	private static final Map<class_1297, State> STATES = new WeakHashMap<>();

	private GeoMultipartServerPoseSync() {
	}

	public static void tick(class_1297 entity, GeoMultipartEntity multipart) {
		if (!(entity.method_37908() instanceof class_3218 level)) {
			return;
		}

		State state = STATES.computeIfAbsent(entity, ignored -> new State());
		long gameTime = level.method_8510();
		List<class_3222> players = multipart.getMultipartTrackingPlayers(level);
		// Dropping all player states means that a returning player gets the manifest and a full
		// snapshot again.
		if (players.isEmpty()) {
			state.players.clear();
			return;
		}

		// Re-registers whenever the stored entry's compactHash differs from the part manager's rig
		// hash.
		long rigHash = multipart.getMultipartPartManager().getRigHash();
		if (state.definition == null || state.definition.compactHash() != rigHash) {
			state.definition = GeoMultipartDefinitionRegistry.registerServer(
					multipart.getMultipartPartManager().getDefinition());
		}
		long compactHash = state.definition.compactHash();

		List<? extends GeoEntityPart<?>> parts = multipart.getMultipartParts();
		// A negative threshold is treated as 0, so every positional change counts. For example,
		// 0.05 gives thresholdSq 0.0025.
		double threshold = Math.max(0.0D, multipart.getMultipartSyncPositionThreshold());
		double thresholdSq = threshold * threshold;
		float rotationDotThreshold = multipart.getMultipartSyncRotationThresholdDot();
		int deltaInterval = multipart.getMultipartSyncIntervalTicks();
		// The reduced interval is never shorter than the normal one; for example, a normal
		// interval of 2 with a reduced interval of 1 uses 2. The full interval is at least 1 tick.
		int reducedIntervalTicks = Math.max(deltaInterval, multipart.getMultipartReducedSyncIntervalTicks());
		double reducedDistanceSq = multipart.getMultipartReducedUpdateDistanceSquared();
		int fullInterval = Math.max(1, multipart.getMultipartForcedSyncIntervalTicks());
		for (int i = 0; i < players.size(); i++) {
			class_3222 player = players.get(i);
			int playerDeltaInterval = player.method_5858(entity) > reducedDistanceSq
					? reducedIntervalTicks : deltaInterval;
			PlayerState playerState = state.players.computeIfAbsent(player.method_5667(), ignored -> new PlayerState());
			playerState.seenTick = gameTime;
			// The manifest goes out before any pose packet for that hash, and onDefinitionChanged
			// makes the next send a full snapshot.
			if (!playerState.knowsDefinition(compactHash)) {
				GeoMultipartDefinitionServerSync.sendManifest(player, state.definition);
				playerState.onDefinitionChanged(compactHash);
			}
			sendToPlayer(entity, player, playerState, parts, gameTime, compactHash,
					thresholdSq, rotationDotThreshold, playerDeltaInterval, fullInterval);
		}
		// Every current player was just added or touched, so a size mismatch means stale entries.
		// Those not seen this tick are removed.
		if (state.players.size() != players.size()) {
			state.players.values().removeIf(player -> player.seenTick != gameTime);
		}
	}

	private static void sendToPlayer(class_1297 entity, class_3222 player, PlayerState state,
									 List<? extends GeoEntityPart<?>> parts, long gameTime, long rigHash,
									 double thresholdSq, float rotationDotThreshold,
									 int deltaInterval, int fullInterval) {
		// A full snapshot is due on the first send or once fullInterval ticks have passed since
		// the last one.
		boolean full = state.lastFullTick == Long.MIN_VALUE
				|| gameTime - state.lastFullTick >= fullInterval;
		// Throttling applies only to deltas with a positive interval. The gameTime >= lastSentTick
		// check lets a send through if game time went backwards. lastSentTick is Long.MIN_VALUE
		// only while lastFullTick is too, and that already forces full, so the subtraction here
		// never sees it.
		if (!full && deltaInterval > 0 && gameTime - state.lastSentTick < deltaInterval && gameTime >= state.lastSentTick) {
			return;
		}
		// A change in part count replaces the array, so every part counts as unsent.
		GeoTrackedBonePose[] sent = state.lastSentFor(parts.size());
		List<GeoMultipartPoseSnapshotS2CPacket.Entry> entries = null;
		for (int i = 0; i < parts.size(); i++) {
			GeoEntityPart<?> part = parts.get(i);
			int id = part.getPartIndex();
			// Parts with an index outside 0..partCount-1 are never sent.
			if (id < 0 || id >= sent.length) {
				continue;
			}
			GeoTrackedBonePose pose = part.getTrackedPose();
			GeoTrackedBonePose previous = sent[id];
			// In a delta, a part is skipped only when both its squared distance and its rotation
			// dot stay within the thresholds relative to the last pose sent to this player.
			if (!full
					&& previous != null
					&& previous.squaredDistanceTo(pose) <= thresholdSq
					&& previous.rotationDot(pose) >= rotationDotThreshold) {
				continue;
			}
			if (entries == null) {
				entries = new ArrayList<>(full ? parts.size() : 4);
			}
			entries.add(new GeoMultipartPoseSnapshotS2CPacket.Entry(id, pose));
			sent[id] = pose;
		}

		// The packet carries the entity id, rig hash, part count, game time, the full flag, a
		// second flag and the changed entries. Sent entries are recorded so the next delta
		// compares against them.
		if (entries != null) {
			Services.NETWORK.sendToPlayer(player,
					new GeoMultipartPoseSnapshotS2CPacket(entity.method_5628(), rigHash,
							parts.size(), gameTime, full, false, entries));
			state.stopped = false;
			state.lastSentTick = gameTime;
			if (full) {
				state.lastFullTick = gameTime;
			}
		} else if (!state.stopped) {
			Services.NETWORK.sendToPlayer(player,
					new GeoMultipartPoseSnapshotS2CPacket(entity.method_5628(), rigHash,
							parts.size(), gameTime, false, true, List.of()));
			state.stopped = true;
			state.lastSentTick = gameTime;
		}
	}

	private static final class State {
		private final Map<UUID, PlayerState> players = new HashMap<>();
		private GeoMultipartDefinitionRegistry.Entry definition;
	}

	/**
	 * Per-player send history. The Long.MIN_VALUE ticks mark "never sent".
	 */
	private static final class PlayerState {
		private GeoTrackedBonePose[] lastSent = new GeoTrackedBonePose[0];
		private long lastFullTick = Long.MIN_VALUE;
		private long lastSentTick = Long.MIN_VALUE;
		private long seenTick = Long.MIN_VALUE;
		private boolean stopped;
		private boolean definitionKnown;
		private long definitionHash;

		private GeoTrackedBonePose[] lastSentFor(int partCount) {
			if (lastSent.length != partCount) {
				lastSent = new GeoTrackedBonePose[partCount];
			}
			return lastSent;
		}

		private boolean knowsDefinition(long rigHash) {
			return definitionKnown && definitionHash == rigHash;
		}

		/**
		 * Clears the remembered poses and both tick markers, so the next sendToPlayer call is a
		 * full snapshot of every part.
		 */
		private void onDefinitionChanged(long rigHash) {
			definitionKnown = true;
			definitionHash = rigHash;
			Arrays.fill(lastSent, null);
			lastFullTick = Long.MIN_VALUE;
			lastSentTick = Long.MIN_VALUE;
			stopped = false;
		}
	}
}
