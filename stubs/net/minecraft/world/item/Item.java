// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.item;

/** A kind of item. */
public class Item {
    public Item(Properties properties) {
    }

    public static class Properties {
    }
}
