package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The part manager of each live multipart entity, held no longer than the entity. */
public final class GeoMultipartManagerStore {
    private static final Map<GeoMultipartEntity, GeoMultipartPartManager<?>> MANAGERS = Collections.synchronizedMap(new WeakHashMap<>());

    private GeoMultipartManagerStore() {
    }

    public static GeoMultipartPartManager<?> getOrCreate(GeoMultipartEntity entity) {
        // Two threads may both build a manager; the first one stored wins and the other is
        // discarded.
        GeoMultipartPartManager<?> manager = MANAGERS.get(entity);
        if (manager == null) {
            // Built outside the lock: building runs the entity's part registration.
            manager = GeoMultipartPartManager.create(entity);
            GeoMultipartPartManager<?> raced = MANAGERS.putIfAbsent(entity, manager);
            if (raced != null) manager = raced;
        }
        return manager;
    }

    public static void remove(GeoMultipartEntity entity) {
        MANAGERS.remove(entity);
    }

    /** The entities that currently have a manager. */
    public static List<GeoMultipartEntity> snapshotEntities() {
        // Iterating a synchronized map's view needs its lock. The copy lets callers iterate
        // without holding it.
        synchronized (MANAGERS) {
            return new ArrayList<>(MANAGERS.keySet());
        }
    }
}
