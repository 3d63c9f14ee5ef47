// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.gui;

/** Draws the HUD and screens. */
public class GuiGraphics {
}
