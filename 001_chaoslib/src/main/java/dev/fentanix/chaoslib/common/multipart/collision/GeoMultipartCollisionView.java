/*
 * Provides the part states that collision uses for a multipart entity. On the client side
 * (field_9236 set) with a pose source other than SERVER, it builds states from the
 * GeoMultipartClientPoseStore snapshot and caches them per entity. Otherwise it returns the part
 * manager's snapshots. The cache is rebuilt only when the snapshot's cache token or
 * entity.field_6012 changes.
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

import net.minecraft.class_1297;
import net.minecraft.class_238;

public final class GeoMultipartCollisionView {
	/**
	 * Weak keys let a cache entry go once its entity is no longer referenced elsewhere.
	 */
	private static final Map<class_1297, ClientStateCache> CLIENT_STATES = new WeakHashMap<>();
	private static final int MAX_POSE_AGE_TICKS = 20;

	private GeoMultipartCollisionView() {
	}

	public static List<? extends GeoMultipartPartState> statesOf(GeoMultipartEntity multipart) {
		if (multipart instanceof class_1297 entity && (entity.method_37908().field_9236 && multipart.getMultipartPoseSource() != GeoMultipartPoseSource.SERVER)) {
			return clientStates(multipart, entity);
		}
		return multipart.getMultipartPartManager().getPartSnapshots();
	}

	private static List<? extends GeoMultipartPartState> clientStates(GeoMultipartEntity multipart, class_1297 entity) {
		GeoMultipartClientPoseStore.PoseSnapshot snapshot = GeoMultipartClientPoseStore.snapshot(entity);
		if (snapshot == null || !snapshot.hasPoses()) {
			return List.of();
		}
		// Poses that are too old are ignored unless the animation is stopped
		if (!snapshot.stopped() && entity.field_6012 - snapshot.age() > MAX_POSE_AGE_TICKS) {
			return List.of();
		}

		ClientStateCache cache = CLIENT_STATES.computeIfAbsent(entity, ignored -> new ClientStateCache());
		Object token = snapshot.cacheToken();
		// The token is compared by identity, and a match in the same tick returns the previous
		// list without rebuilding.
		if (cache.token == token && cache.age == entity.field_6012) {
			return cache.states;
		}

		List<? extends GeoEntityPart<?>> parts = multipart.getMultipartParts();
		int stateIndex = 0;
		for (GeoEntityPart<?> part : parts) {
			// Parts whose tracked bone has no current pose get no state, so the result can be
			// shorter than the part list and its positions need not match it.
			GeoTrackedBonePose trackedPose = snapshot.getCurrentPoseOrNull(part.getTrackedBoneName());
			if (trackedPose == null) {
				continue;
			}
			GeoTrackedBonePose previousTrackedPose = snapshot.getPreviousPoseOrNull(part.getTrackedBoneName());
			GeoTrackedBonePose pose = part.resolveTrackedPose(trackedPose);
			// Without a previous pose, the current resolved pose stands in for it.
			GeoTrackedBonePose previousPose = previousTrackedPose == null ? pose : part.resolveTrackedPose(previousTrackedPose);
			ClientPartState state;
			// State objects are reused by position and changed in place, so a list returned
			// earlier changes on the next rebuild.
			if (stateIndex < cache.states.size()) {
				state = cache.states.get(stateIndex);
			} else {
				state = new ClientPartState();
				cache.states.add(state);
			}
			state.set(part, pose, previousPose, part.computeEnclosingBox(pose));
			stateIndex++;
		}

		if (stateIndex < cache.states.size()) {
			// Drops surplus states, e.g. 5 cached and 3 built removes the last 2.
			cache.states.subList(stateIndex, cache.states.size()).clear();
		}
		cache.token = token;
		cache.age = entity.field_6012;
		return cache.states;
	}

	private static final class ClientPartState implements GeoMultipartPartState {
		private GeoEntityPart<?> part;
		private GeoTrackedBonePose pose;
		private GeoTrackedBonePose previousPose;
		private class_238 enclosingBox;

		void set(GeoEntityPart<?> part, GeoTrackedBonePose pose, GeoTrackedBonePose previousPose, class_238 enclosingBox) {
			this.part = part;
			this.pose = pose;
			this.previousPose = previousPose;
			this.enclosingBox = enclosingBox;
		}

		@Override
		public GeoEntityPart<?> part() {
			return this.part;
		}

		@Override
		public GeoTrackedBonePose pose() {
			return this.pose;
		}

		@Override
		public GeoTrackedBonePose previousPose() {
			return this.previousPose;
		}

		@Override
		public class_238 enclosingBox() {
			return this.enclosingBox;
		}
	}

	private static final class ClientStateCache {
		private final ArrayList<ClientPartState> states = new ArrayList<>();
		private Object token;
		/**
		 * Starts at Integer.MIN_VALUE so a new cache fails the age match for any other age and
		 * gets built.
		 */
		private int age = Integer.MIN_VALUE;
	}
}
