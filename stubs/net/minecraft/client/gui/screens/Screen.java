// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.gui.screens;

/** A menu or overlay screen. */
public class Screen {
}
