// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.network.chat;

/** Text shown to players; here only plain text. */
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    /** Text looked up by its translation key; the stand-in shows the key. */
    static Component translatable(String key) {
        return () -> key;
    }
}
