// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Game objects of one kind by id. */
public interface Registry<T> {
    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    /** The value's numeric id, or -1 if it is not registered. */
    int getId(T value);

    /** The ids of every registered value, in registration order. */
    Set<ResourceLocation> keySet();

    /** The value with this numeric id, or null. */
    T byId(int id);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
