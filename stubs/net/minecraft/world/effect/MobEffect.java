// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.effect;

/** A status effect. */
public class MobEffect {
}
