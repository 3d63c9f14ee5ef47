// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.multiplayer;

/** The client's side of the game mode: how its clicks act on the world. */
public class MultiPlayerGameMode {
    /** Whether a click into the air starts the attack cooldown (false in creative mode). */
    public boolean hasMissTime() {
        return true;
    }
}
