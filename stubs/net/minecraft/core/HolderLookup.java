// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.core;

/** Access to the registries of a world; ChaosLib only passes it through. */
public interface HolderLookup {
    interface Provider {
    }
}
