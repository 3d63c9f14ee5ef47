// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.network.syncher;

/** How one type of synced entity value is written; the stand-in keeps values in memory. */
public interface EntityDataSerializer<T> {
}
