// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/** An open menu; the game's screens and slot handling are not rebuilt. */
public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** The player closed the menu. */
    public void removed(Player player) {
    }
}
