/*
 * Decides, per entity and per tracking player, which multipart pose updates to send each tick.
 * Per-entity state holds the registered rig definition and per-player records keyed by UUID. For
 * each tracking player it first ensures the definition manifest was sent for the current hash,
 * then sends only parts whose pose moved past the thresholds. Periodic full snapshots and a single
 * "stopped" packet are sent when nothing changed. Records for players no longer tracking are
 * dropped.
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

/// Owns server-side delta compression and per-player tracking for multipart pose snapshots
public final class GeoMultipartServerPoseSync {

	/**
	 * Weak keys drop an entity's sync state once the entity itself is unreachable.
	 */
	private static final Map<Entity, State> STATES = new WeakHashMap<>();

	private GeoMultipartServerPoseSync() {
	}

	public static void tick(Entity entity, GeoMultipartEntity multipart) {
		if (!(entity.level() instanceof ServerLevel level)) return;
		State state = STATES.computeIfAbsent(entity, ignored -> new State());
		long gameTime = level.getGameTime();
		List<ServerPlayer> trackingPlayers = multipart.getMultipartTrackingPlayers(level);
		if (trackingPlayers.isEmpty()) {
			// Forgetting every player means anyone who starts tracking again gets the manifest and
			// a full snapshot anew.
			state.players.clear();
			return;
		}
		long definitionHash = multipart.getMultipartPartManager().getRigHash();
		// Re-registers only when the rig hash differs from the cached entry. The hash sent to
		// clients is then the registered entry's compact hash.
		if (state.definition == null || state.definition.compactHash() != definitionHash) {
			state.definition = GeoMultipartDefinitionRegistry.registerServer(multipart.getMultipartPartManager().getDefinition());
		}
		definitionHash = state.definition.compactHash();
		List<? extends GeoEntityPart<?>> parts = multipart.getMultipartParts();
		double positionThreshold = Math.max(0.0D, multipart.getMultipartSyncPositionThreshold());
		double positionThresholdSquared = positionThreshold * positionThreshold;
		float rotationThreshold = multipart.getMultipartSyncRotationThresholdDot();
		int fullIntervalTicks = multipart.getMultipartSyncIntervalTicks();
		// The far-player interval is never shorter than the near one, and a full snapshot is
		// forced at least every tick count given, minimum 1.
		int reducedIntervalTicks = Math.max(fullIntervalTicks, multipart.getMultipartReducedSyncIntervalTicks());
		double reducedDistanceSquared = multipart.getMultipartReducedUpdateDistanceSquared();
		int forcedIntervalTicks = Math.max(1, multipart.getMultipartForcedSyncIntervalTicks());
		for (int i = 0; i < trackingPlayers.size(); i++) {
			ServerPlayer player = trackingPlayers.get(i);
			int intervalTicks = player.distanceToSqr(entity) > reducedDistanceSquared ? reducedIntervalTicks : fullIntervalTicks;
			PlayerState playerState = state.players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
			playerState.seenTick = gameTime;
			// The manifest goes out before any pose packet for that hash. Resetting the player
			// state clears last-sent poses, so the next send is a full snapshot.
			if (!playerState.knowsDefinition(definitionHash)) {
				GeoMultipartDefinitionServerSync.sendManifest(player, state.definition);
				playerState.onDefinitionChanged(definitionHash);
			}
			sendToPlayer(entity, player, playerState, parts, gameTime, definitionHash, positionThresholdSquared, rotationThreshold, intervalTicks, forcedIntervalTicks);
		}
		// Every tracking player now has an entry, so unequal counts mean some entries were not
		// seen this tick and are removed.
		if (state.players.size() != trackingPlayers.size()) {
			state.players.values().removeIf(playerState -> playerState.seenTick != gameTime);
		}
	}

	private static void sendToPlayer(
		Entity entity,
		ServerPlayer player,
		PlayerState playerState,
		List<? extends GeoEntityPart<?>> parts,
		long gameTime,
		long definitionHash,
		double positionThresholdSquared,
		float rotationThreshold,
		int intervalTicks,
		int forcedIntervalTicks
	) {
		// A full snapshot is sent on first contact or once the forced interval has passed since
		// the last one.
		boolean fullSnapshot = playerState.lastFullTick == Long.MIN_VALUE || gameTime - playerState.lastFullTick >= forcedIntervalTicks;
		// Within the interval this tick is skipped. For example, with interval 5 and last send at
		// 100, tick 103 returns. Interval 0 sends every tick, and a game time earlier than the
		// last send falls through.
		if (!fullSnapshot && intervalTicks > 0 && gameTime - playerState.lastSentTick < intervalTicks) {
			if (gameTime >= playerState.lastSentTick) return;
		}
		// A change in part count replaces the array with nulls, so every part is sent.
		GeoTrackedBonePose[] lastSent = playerState.lastSentFor(parts.size());
		List<GeoMultipartPoseSnapshotS2CPacket.Entry> dirty = null;
		for (int i = 0; i < parts.size(); i++) {
			GeoEntityPart<?> part = parts.get(i);
			int partIndex = part.getPartIndex();
			// Parts whose index is out of range of the array are ignored.
			if (partIndex < 0 || partIndex >= lastSent.length) continue;
			GeoTrackedBonePose current = part.getTrackedPose();
			GeoTrackedBonePose previous = lastSent[partIndex];
			// A part is unchanged if it stays within the squared distance and its rotation dot
			// product is at least the threshold; a rotation threshold of 1 sends any rotation
			// change.
			if (!fullSnapshot && previous != null
				&& previous.squaredDistanceTo(current) <= positionThresholdSquared
				&& previous.rotationDot(current) >= rotationThreshold) {
				continue;
			}
			if (dirty == null) dirty = new ArrayList<>(fullSnapshot ? parts.size() : 4);
			dirty.add(new GeoMultipartPoseSnapshotS2CPacket.Entry(partIndex, current));
			lastSent[partIndex] = current;
		}
		if (dirty != null) {
			// When changes exist, sends them as a full or delta packet and clears the stopped
			// flag.
			Services.NETWORK.sendToPlayer(player, new GeoMultipartPoseSnapshotS2CPacket(entity.getId(), definitionHash, parts.size(), gameTime, fullSnapshot, false, dirty));
			playerState.stopped = false;
			playerState.lastSentTick = gameTime;
			if (fullSnapshot) playerState.lastFullTick = gameTime;
		} else if (!playerState.stopped) {
			Services.NETWORK.sendToPlayer(player, new GeoMultipartPoseSnapshotS2CPacket(entity.getId(), definitionHash, parts.size(), gameTime, false, true, List.of()));
			playerState.stopped = true;
			playerState.lastSentTick = gameTime;
		}
	}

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

		private GeoTrackedBonePose[] lastSentFor(int count) {
			if (lastSent.length != count) lastSent = new GeoTrackedBonePose[count];
			return lastSent;
		}

		private boolean knowsDefinition(long definitionHash) {
			return definitionKnown && this.definitionHash == definitionHash;
		}

		/**
		 * Marks the hash as known and resets send history so the next snapshot is full.
		 */
		private void onDefinitionChanged(long definitionHash) {
			definitionKnown = true;
			this.definitionHash = definitionHash;
			Arrays.fill(lastSent, null);
			lastFullTick = Long.MIN_VALUE;
			lastSentTick = Long.MIN_VALUE;
			stopped = false;
		}
	}
}
