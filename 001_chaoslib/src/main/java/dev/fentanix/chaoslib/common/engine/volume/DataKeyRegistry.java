package dev.fentanix.chaoslib.common.engine.volume;

import dev.fentanix.chaoslib.common.api.volume.DataKey;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

/**
 * Central id-indexed registry of every {@link DataKey}, for by-id lookup during
 * persistence deserialization.
 */
public final class DataKeyRegistry {

    /**
     * Concurrent map, so register and byId can run on different threads without extra locking.
     */
    private static final Map<class_2960, DataKey<?>> BY_ID = new ConcurrentHashMap<>();

    private DataKeyRegistry() {
    }

    /** Registers a key. Duplicate registration of the identical instance is tolerated. */
    public static void register(DataKey<?> key) {
        // putIfAbsent makes check and insert one atomic step: the first instance for an id wins,
        // and registering that same instance again is a no-op.
        DataKey<?> existing = BY_ID.putIfAbsent(key.id(), key);
        if (existing != null && existing != key) {
            throw new IllegalStateException("Duplicate DataKey id: " + key.id());
        }
    }

    /** Looks up a key by id, or {@code null} if unknown. */
    public static DataKey<?> byId(class_2960 id) {
        return BY_ID.get(id);
    }

    /** All registered keys. */
    public static Collection<DataKey<?>> all() {
        return BY_ID.values();
    }
}
