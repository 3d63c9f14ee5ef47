// Stand-in for Minecraft 1.21.1 (Mojang names): the client's side of its connection; ChaosLib only compares identities.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
