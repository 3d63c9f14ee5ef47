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
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class FabricNetworkHelper implements NetworkHelper {
    private static final List<PendingReceiver<?>> PENDING_CLIENT_RECEIVERS = new ArrayList<>();

    @Override
    public <T extends class_8710> void registerServerbound(
            class_8710.class_9154<T> type,
            class_9139<class_2540, T> codec,
            BiConsumer<T, class_3222> handler
    ) {
        PayloadTypeRegistry.playC2S().register(type, codec);
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload, context.player()));
    }

    @Override
    public void sendToServer(class_8710 payload) {
        if (ClientPlayNetworking.canSend(payload.method_56479())) {
            ClientPlayNetworking.send(payload);
        }
    }

    @Override
    public <T extends class_8710> void registerClientbound(
            class_8710.class_9154<T> type,
            class_9139<class_2540, T> codec,
            Consumer<T> handler
    ) {
        // Client receivers are held back until activateClientReceivers() is called.
        PayloadTypeRegistry.playS2C().register(type, codec);
        PENDING_CLIENT_RECEIVERS.add(new PendingReceiver<>(type, handler));
    }

    @Override
    public void activateClientReceivers() {
        List<PendingReceiver<?>> pending = List.copyOf(PENDING_CLIENT_RECEIVERS);
        PENDING_CLIENT_RECEIVERS.clear();
        for (PendingReceiver<?> receiver : pending) {
            ClientReceivers.register(receiver);
        }
    }

    @Override
    public void sendToTracking(class_1297 entity, class_8710 payload) {
        LinkedHashSet<class_3222> recipients = new LinkedHashSet<>(PlayerLookup.tracking(entity));
        if (entity instanceof class_3222 player) {
            recipients.add(player);
        }

        for (class_3222 player : recipients) {
            if (ServerPlayNetworking.canSend(player, payload.method_56479())) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    @Override
    public void sendToPlayer(class_3222 player, class_8710 payload) {
        if (ServerPlayNetworking.canSend(player, payload.method_56479())) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    private record PendingReceiver<T extends class_8710>(class_8710.class_9154<T> type, Consumer<T> handler) {
    }

    // Holds the client-only receiver registration calls.
    private static final class ClientReceivers {
        private static <T extends class_8710> void register(PendingReceiver<T> receiver) {
            ClientPlayNetworking.registerGlobalReceiver(receiver.type(), (payload, context) ->
                    context.client().execute(() -> receiver.handler().accept(payload)));
        }
    }
}
