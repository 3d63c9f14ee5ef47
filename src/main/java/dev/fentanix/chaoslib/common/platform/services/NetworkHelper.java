/*
 * Declares the networking operations a platform must supply: registering each custom payload type
 * with a byte-buffer codec and a handler for one direction, and sending payloads to the server,
 * one player, or relative to an entity.
 */
package dev.fentanix.chaoslib.common.platform.services;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface NetworkHelper {
    <T extends CustomPacketPayload > void registerServerbound(CustomPacketPayload.Type<T> id, StreamCodec<FriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler);
    void sendToServer(CustomPacketPayload payload);

    <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> id, StreamCodec<FriendlyByteBuf, T> codec, Consumer<T> handler);
    void sendToTracking(Entity entity, CustomPacketPayload payload);
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * Empty by default, so implementations need not override it.
     */
    default void activateClientReceivers() {

    }

}
