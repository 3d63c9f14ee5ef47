// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.server;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;

/** The game server; its task queue is the server thread. */
public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
