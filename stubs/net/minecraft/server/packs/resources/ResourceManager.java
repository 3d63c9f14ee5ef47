// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.server.packs.resources;

/** Reads the resources of the loaded packs. */
public interface ResourceManager {
}
