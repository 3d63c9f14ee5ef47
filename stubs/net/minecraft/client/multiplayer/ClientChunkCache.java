// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. The columns the client has received;
// ChaosLib's mixin is applied as it would be: a column that arrives or is dropped is marked for the engine.
package net.minecraft.client.multiplayer;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache {
    private final ClientLevel level;
    private final Set<ChunkPos> loaded = new HashSet<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return loaded.contains(new ChunkPos(x, z));
    }

    /** A column arrived from the server: its blocks replace what the client had there. */
    @Nullable
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buf, CompoundTag heightmaps, Consumer<?> blockEntityTagOutput) {
        ChunkPos pos = new ChunkPos(x, z);
        loaded.add(pos);
        LevelChunk chunk = level.getChunk(x, z);
        chunk.replaceWithPacketData(buf);
        ChaosEngine.markChunkDirty(x, z);
        return chunk;
    }

    /** The column left the client's view: its blocks are forgotten. */
    public void drop(ChunkPos pos) {
        ChaosEngine.markChunkDirty(pos.x, pos.z);
        if (loaded.contains(pos)) level.getChunk(pos.x, pos.z).replaceWithPacketData(emptyColumn());
        loaded.remove(pos);
    }

    private static FriendlyByteBuf emptyColumn() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(0);
        return buf;
    }
}
