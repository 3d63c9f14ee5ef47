// Stand-in for the Minecraft 1.21.1 client (Mojang names): the game itself is not rebuilt; this holds only what
// ChaosLib calls, with the client thread's task queue.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;

/** The game client. */
public class Minecraft extends BlockableEventLoop<Runnable> {
    private static Minecraft instance;

    /** The level the client plays in, or null on the title screen. */
    public ClientLevel level;

    private final DeltaTracker timer = runsNormally -> 1.0F;
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
