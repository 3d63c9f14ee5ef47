// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A registry held in maps; an id or a value can be registered once, and numeric ids follow registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byNumericId = new ArrayList<>();

    public MappedRegistry(String name) {
        this.name = name;
    }

    /**
     * This stub never freezes, so a unique id and value always register, unlike the game, whose
     * registries throw once frozen.
     */
    public void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + name);
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + name);
        byId.put(id, value);
        byValue.put(value, id);
        byNumericId.add(value);
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public int getId(T value) {
        return byValue.containsKey(value) ? byNumericId.indexOf(value) : -1;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        byNumericId.forEach(value -> keys.add(byValue.get(value)));
        return keys;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumericId.size() ? byNumericId.get(id) : null;
    }
}
