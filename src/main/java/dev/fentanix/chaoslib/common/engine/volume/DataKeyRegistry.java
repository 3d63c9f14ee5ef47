package dev.fentanix.chaoslib.common.engine.volume;

import dev.fentanix.chaoslib.common.api.volume.DataKey;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * The static registry of all data keys, keyed by id. Used to resolve keys when deserializing saved sections.
 */
public final class DataKeyRegistry {

    /**
     * A concurrent map, so lookups during loading need no outside lock while keys are being
     * registered.
     */
    private static final Map<ResourceLocation, DataKey<?>> BY_ID = new ConcurrentHashMap<>();

    private DataKeyRegistry() {
    }

    public static void register(DataKey<?> key) {
        // Registering the same instance twice does nothing. A different key with a taken id
        // throws, and the first key stays registered.
        DataKey<?> existing = BY_ID.putIfAbsent(key.id(), key);
        if (existing != null && existing != key) {
            throw new IllegalStateException("Duplicate DataKey id: " + key.id());
        }
    }

    public static DataKey<?> byId(ResourceLocation id) {
        return BY_ID.get(id);
    }

    public static Collection<DataKey<?>> all() {
        // A live view: later registrations show up in it.
        return BY_ID.values();
    }
}
