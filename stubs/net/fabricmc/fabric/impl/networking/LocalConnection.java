// Stand-in for the connection Fabric's networking runs over: the game's client and its integrated server share this
// JVM, and the client plays as one server player.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class LocalConnection {
    private static ServerPlayer player;

    private LocalConnection() {
    }

    /** The client now plays as {@code serverPlayer}. */
    public static void connect(ServerPlayer serverPlayer) {
        player = serverPlayer;
        if (Minecraft.getInstance() != null) Minecraft.getInstance().connection = new ClientPacketListener();
    }

    public static ServerPlayer player() {
        return player;
    }

    /** A block changed on the server: the client playing in that level takes it if it has the block's column. */
    public static void sendBlockUpdate(ServerLevel level, BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (player == null || player.level() != level || client == null) return;
        BlockState state = level.getBlockState(pos);
        client.execute(() -> {
            ClientLevel clientLevel = client.level;
            if (clientLevel != null && clientLevel.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                clientLevel.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            }
        });
    }

    /** Writes {@code payload} to bytes and reads it back, as it crosses the wire. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T transfer(StreamCodec<? super FriendlyByteBuf, ?> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<? super FriendlyByteBuf, T>) codec).encode(buf, payload);
        T received = (T) codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Packet " + payload.type().id() + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        }
        return received;
    }
}
