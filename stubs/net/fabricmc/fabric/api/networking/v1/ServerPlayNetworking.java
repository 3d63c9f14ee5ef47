// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server side of play networking: receivers for client packets, and sending to a player's client. */
public final class ServerPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    /** False if a receiver for the type is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playC2S().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for C2S");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether a server receiver exists for the type. */
    public static boolean hasReceiver(ResourceLocation id) {
        return RECEIVERS.containsKey(id);
    }

    /** True when the player's client is connected and registered a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player == LocalConnection.player() && ClientPlayNetworking.hasReceiver(type.id());
    }

    /** Encodes the payload, and the client thread decodes it and hands it to the client's receiver. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!canSend(player, payload.type())) {
            throw new IllegalStateException("Player's client cannot receive " + payload.type().id());
        }
        CustomPacketPayload received = LocalConnection.transfer(PayloadTypeRegistry.playS2C().get(payload.type().id()), payload);
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> ClientPlayNetworking.receive(received, client));
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        ((PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id())).receive(payload, () -> player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}
