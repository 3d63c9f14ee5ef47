/*
 * Implements the networking contract on Fabric. Payload types go into Fabric's payload type
 * registry right away, and server receivers are registered immediately. Client receivers wait in a
 * static list until activateClientReceivers registers them. Every send skips recipients that
 * cannot receive the payload type.
 */
package dev.fentanix.chaoslib.fabric;

import dev.fentanix.chaoslib.common.platform.services.NetworkHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.entity.Entity;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.codec.StreamCodec;

public final class FabricNetworkHelper implements NetworkHelper {
    /**
     * Filled by registerClientbound and emptied by activateClientReceivers; it uses a wildcard
     * because each entry has its own payload type.
     */
    private static final List<PendingReceiver<?>> PENDING_CLIENT_RECEIVERS = new ArrayList<>();

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler
    ) {
        PayloadTypeRegistry.playC2S().register(type, codec);
        // Unlike the client path, no explicit executor hop is added here; the handler receives the
        // payload and the sending player.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload, context.player()));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        if (ClientPlayNetworking.canSend(payload.type())) {
            ClientPlayNetworking.send(payload);
        }
    }

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec,
            Consumer<T> handler
    ) {
        // Client receivers are held back until activateClientReceivers() is called.
        PayloadTypeRegistry.playS2C().register(type, codec);
        PENDING_CLIENT_RECEIVERS.add(new PendingReceiver<>(type, handler));
    }

    @Override
    public void activateClientReceivers() {
        // Copying and then clearing means each pending receiver is registered once; a later call
        // registers only receivers added since the previous one.
        List<PendingReceiver<?>> pending = List.copyOf(PENDING_CLIENT_RECEIVERS);
        PENDING_CLIENT_RECEIVERS.clear();
        for (PendingReceiver<?> receiver : pending) {
            ClientReceivers.register(receiver);
        }
    }

    @Override
    public void sendToTracking(Entity entity, CustomPacketPayload payload) {
        // The set drops duplicates and keeps the tracking order. A player entity is added so it
        // also receives its own payload, and the set stops it being sent twice if it was already
        // listed.
        LinkedHashSet<ServerPlayer> recipients = new LinkedHashSet<>(PlayerLookup.tracking(entity));
        if (entity instanceof ServerPlayer player) {
            recipients.add(player);
        }

        for (ServerPlayer player : recipients) {
            // Players whose client did not announce this payload type are skipped.
            if (ServerPlayNetworking.canSend(player, payload.type())) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (ServerPlayNetworking.canSend(player, payload.type())) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Pairs a payload type with its handler so their generic types stay matched until
     * registration.
     */
    private record PendingReceiver<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, Consumer<T> handler) {
    }

    // Holds the client-only receiver registration calls.
    private static final class ClientReceivers {
        /**
         * The handler goes through the client's execute, so it runs on the client thread rather
         * than the network thread.
         */
        private static <T extends CustomPacketPayload> void register(PendingReceiver<T> receiver) {
            ClientPlayNetworking.registerGlobalReceiver(receiver.type(), (payload, context) ->
                    context.client().execute(() -> receiver.handler().accept(payload)));
        }
    }
}
