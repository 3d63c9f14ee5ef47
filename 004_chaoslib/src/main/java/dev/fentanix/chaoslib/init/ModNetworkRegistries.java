/*
 * Creates the mod's network channel and registers three client-to-server message types on it,
 * guarded so that repeated register calls add nothing.
 */
package dev.fentanix.chaoslib.init;

import dev.fentanix.chaoslib.ChaosLib;
import dev.fentanix.chaoslib.network.c2s.GeoMultipartBoneSyncC2SPacket;
import dev.fentanix.chaoslib.network.c2s.GeoMultipartMeleeHitHintC2SPacket;
import dev.fentanix.chaoslib.network.c2s.GeoMultipartUseHintC2SPacket;

import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetworkRegistries {
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Both sides advertise version "1" and accept a peer only when its version string equals that
     * value exactly, so changing PROTOCOL_VERSION shuts out peers that still send the old value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ChaosLib.id("main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private static boolean registered;

    private ModNetworkRegistries() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        // Set before any registration, so a second call returns at once instead of registering the
        // same messages again.
        registered = true;

        // Ids are handed out in call order: bone sync gets 0, melee hit hint 1 and use hint 2.
        // Reordering or inserting a registration shifts these ids, and both sides must agree on
        // them.
        int id = 0;
        CHANNEL.registerMessage(
                id++,
                GeoMultipartBoneSyncC2SPacket.class,
                GeoMultipartBoneSyncC2SPacket::encode,
                GeoMultipartBoneSyncC2SPacket::decode,
                GeoMultipartBoneSyncC2SPacket::handle
        );
        CHANNEL.registerMessage(
                id++,
                GeoMultipartMeleeHitHintC2SPacket.class,
                GeoMultipartMeleeHitHintC2SPacket::encode,
                GeoMultipartMeleeHitHintC2SPacket::decode,
                GeoMultipartMeleeHitHintC2SPacket::handle
        );
        CHANNEL.registerMessage(
                id++,
                GeoMultipartUseHintC2SPacket.class,
                GeoMultipartUseHintC2SPacket::encode,
                GeoMultipartUseHintC2SPacket::decode,
                GeoMultipartUseHintC2SPacket::handle
        );
    }
}
