// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item TRIDENT = new Item(new Item.Properties());

    private Items() {
    }
}
