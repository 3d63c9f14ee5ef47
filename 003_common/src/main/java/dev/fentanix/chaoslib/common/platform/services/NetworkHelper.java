package dev.fentanix.chaoslib.common.platform.services;

import dev.fentanix.chaoslib.common.network.ChaosPacket;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Loader-agnostic network helper.
 *
 * <p>Each modloader implements this using its native networking API.
 */
public interface NetworkHelper {

    /**
     * Registers a serverbound packet type.
     * The handler is invoked with the decoded packet and the sending player.
     */
    <T extends ChaosPacket> void registerServerbound(
            ResourceLocation typeId,
            Function<FriendlyByteBuf, T> reader,
            BiConsumer<T, ServerPlayer> handler
    );

    /**
     * Sends a packet from the client to the server.
     */
    void sendToServer(ChaosPacket packet);

    /**
     * Registers a clientbound packet type.
     * The handler is invoked with the decoded packet.
     */
    <T extends ChaosPacket> void registerClientbound(
            ResourceLocation typeId,
            Function<FriendlyByteBuf, T> reader,
            Consumer<T> handler
    );

    /**
     * Sends a packet from the server to all players tracking the given entity.
     */
    void sendToTracking(Entity entity, ChaosPacket packet);

    /**
     * Sends a packet from the server to a specific player.
     */
    void sendToPlayer(ServerPlayer player, ChaosPacket packet);

    /**
     * Activates the client-side packet receivers registered via {@link #registerClientbound}.
     */
    default void activateClientReceivers() {
        // No-op by default.
    }
}
