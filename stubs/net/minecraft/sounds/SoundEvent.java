// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound the game can play. */
public record SoundEvent(ResourceLocation location) {
}
