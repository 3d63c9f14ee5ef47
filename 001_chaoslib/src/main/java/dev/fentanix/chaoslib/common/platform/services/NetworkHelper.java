/*
 * Declares the platform-neutral networking contract. Each payload type is registered for one
 * direction with a codec and a handler, and payloads are then sent to the server, to one player,
 * or to the players tracking an entity. Implementations may hold client receivers back until
 * activateClientReceivers is called.
 */
package dev.fentanix.chaoslib.common.platform.services;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Provides networking platform hooks.
 */
public interface NetworkHelper {
    <T extends class_8710> void registerServerbound(
            class_8710.class_9154<T> type,
            class_9139<class_2540, T> codec,
            BiConsumer<T, class_3222> handler
    );

    void sendToServer(class_8710 payload);

    <T extends class_8710> void registerClientbound(
            class_8710.class_9154<T> type,
            class_9139<class_2540, T> codec,
            Consumer<T> handler
    );

    void sendToTracking(class_1297 entity, class_8710 payload);

    void sendToPlayer(class_3222 player, class_8710 payload);

    /**
     * Finalizes client-bound payload receiver registration. No-op by default.
     */
    default void activateClientReceivers() {
    }
}
