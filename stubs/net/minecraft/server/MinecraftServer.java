// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.server;

import net.minecraft.util.thread.BlockableEventLoop;

/** The game server; its task queue is the server thread. */
public class MinecraftServer extends BlockableEventLoop<Runnable> {
}
