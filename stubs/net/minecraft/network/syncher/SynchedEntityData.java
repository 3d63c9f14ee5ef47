// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls, and what the server's entity tracking
// sends: the values changed since they were last sent.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/** An entity's values that the server syncs to clients, each defined once with a default. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<Integer, Object> values;
    private final Set<Integer> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Map<Integer, Object> values) {
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data accessor " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data accessor " + accessor.id());
        if (!Objects.equals(values.put(accessor.id(), value), value)) dirty.add(accessor.id());
    }

    /** One synced value as it crosses to the client. */
    public record DataValue(int id, Object value) {
    }

    /** The values changed since the last call, or null if none changed. */
    @Nullable
    public List<DataValue> packDirty() {
        if (dirty.isEmpty()) return null;
        List<DataValue> changed = new ArrayList<>();
        for (int id : dirty) changed.add(new DataValue(id, values.get(id)));
        dirty.clear();
        return changed;
    }

    /** Every value, for a client that starts tracking the entity. */
    public List<DataValue> getAll() {
        List<DataValue> all = new ArrayList<>();
        values.forEach((id, value) -> all.add(new DataValue(id, value)));
        return all;
    }

    /** The client takes the values the server sent. */
    public void assignValues(List<DataValue> received) {
        for (DataValue value : received) {
            if (values.containsKey(value.id())) values.put(value.id(), value.value());
        }
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object entity) {
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), value) != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
