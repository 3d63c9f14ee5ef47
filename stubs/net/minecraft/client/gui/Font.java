// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. The game's glyph rendering is not
// rebuilt; widths are those of its default font, six pixels a character.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Unlike the game's font, which measures each glyph, every character counts six here, even
        // a space.
        return text.length() * 6;
    }
}
