// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity;

/** An entity that comes in variants. */
public interface VariantHolder<T> {
    T getVariant();
}
