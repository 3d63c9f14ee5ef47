// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.player;

/** A player's own slots; only the player is kept. */
public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
