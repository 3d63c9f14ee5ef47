/*
 * Implements the networking contract on NeoForge by queuing each registration as a callback in a
 * static list. bind replays that list when the mod bus fires its payload-handler registration
 * event, so registrations must be queued before that event to take effect. Every send first checks
 * that the receiving side knows the channel and quietly drops the payload otherwise.
 */
package dev.fentanix.chaoslib.neoforge;

import dev.fentanix.chaoslib.common.platform.services.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeNetworkHelper implements NetworkHelper {
    private static final String PROTOCOL_VERSION = "2";
    /**
     * Shared by all instances; each entry registers one payload on whichever registrar it is
     * given.
     */
    private static final List<Consumer<PayloadRegistrar>> REGISTRATIONS = new ArrayList<>();

    public static void bind(IEventBus modEventBus) {
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            // Marking the registrar optional lets a connection go ahead when the other side lacks
            // these channels, which is why every send checks hasChannel first.
            PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();
            REGISTRATIONS.forEach(registration -> registration.accept(registrar));
        });
    }

    public <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler
    ) {
        REGISTRATIONS.add(registrar -> registrar.playToServer(
                type,
                codec,
                (payload, context) -> context.enqueueWork(() -> {
                    // Work is queued onto the main thread through enqueueWork, and a context
                    // player that is not a ServerPlayer is ignored.
                    if (context.player() instanceof ServerPlayer sender) {
                        handler.accept(payload, sender);
                    }
                })
        ));
    }

    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Skip when not connected or when the server does not know the channel.
        if (listener != null && NetworkRegistry.hasChannel(listener, payload.type().id())) {
            PacketDistributor.sendToServer(payload);
        }
    }

    public <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec,
            Consumer<T> handler
    ) {
        REGISTRATIONS.add(registrar -> registrar.playToClient(
                type,
                codec,
                (payload, context) -> context.enqueueWork(() -> handler.accept(payload))
        ));
    }

    public void sendToTracking(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // Tracking range is given in chunks, so multiplying by 16 gives blocks. For example, a
        // range of 10 becomes 160 blocks and is compared squared as 25600, which avoids a square
        // root.
        double range = entity.getType().clientTrackingRange() * 16.0;
        double rangeSquared = range * range;

        for (ServerPlayer player : level.players()) {
            // When the entity is itself a player it always qualifies, even if its range is zero.
            if ((player == entity || player.distanceToSqr(entity) <= rangeSquared)
                    && NetworkRegistry.hasChannel(player.connection, payload.type().id())) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The payload is dropped silently when the player's connection lacks the channel.
        if (NetworkRegistry.hasChannel(player.connection, payload.type().id())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
