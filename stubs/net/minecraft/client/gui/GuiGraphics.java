// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. The game's GUI drawing is not rebuilt:
// it keeps the text it was asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws the HUD and screens. */
public class GuiGraphics {
    /** The text drawn so far, in order. */
    public final List<String> drawnText = new ArrayList<>();

    /** Draws text with a shadow; returns the x just past it. */
    public int drawString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
        // The game returns one pixel further for shadowed text, past the shadow.
        return x + font.width(text);
    }
}
