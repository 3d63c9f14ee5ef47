// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's copy of the level it plays in. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
