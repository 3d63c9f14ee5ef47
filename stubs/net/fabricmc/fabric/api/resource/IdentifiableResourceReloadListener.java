// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.ResourceLocation;

/** A reload listener with an id, so that others can order themselves after it. */
public interface IdentifiableResourceReloadListener {
    ResourceLocation getFabricId();
}
