// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client;

/** The viewpoint a frame is rendered from. */
public class Camera {
}
