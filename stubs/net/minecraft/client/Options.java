// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client;

/** The player's video settings. */
public class Options {
    public int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
