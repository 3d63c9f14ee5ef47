// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.renderer;

/** A loaded core shader program. */
public class ShaderInstance {
}
