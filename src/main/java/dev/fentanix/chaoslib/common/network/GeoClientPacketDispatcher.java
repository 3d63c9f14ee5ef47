/*
 * Holds one replaceable handler per server-to-client packet type in static fields, and each handle
 * method passes a decoded packet to the handler currently bound. Until bind is called every
 * handler is a no-op, so packets handled before then are dropped without any error. Packet records
 * can stay in the common code while the consumers that act on them are supplied from outside.
 */
package dev.fentanix.chaoslib.common.network;

import dev.fentanix.chaoslib.common.network.s2c.GeoAnimationTriggerS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartPoseSnapshotS2CPacket;

import java.util.function.Consumer;

/**
 * Client-owned handler registry.
 *
 * <p>This keeps client-only Minecraft references out of the common module while
 * still letting common codecs decode network packets into typed packet records.</p>
 */
public final class GeoClientPacketDispatcher {
    private static Consumer<GeoMultipartDefinitionManifestS2CPacket> manifestHandler = ignored -> {
    };
    private static Consumer<GeoMultipartDefinitionChunkS2CPacket> chunkHandler = ignored -> {
    };
    private static Consumer<GeoMultipartPoseSnapshotS2CPacket> poseHandler = ignored -> {
    };
    private static Consumer<GeoAnimationTriggerS2CPacket> animationHandler = ignored -> {
    };

    private GeoClientPacketDispatcher() {
    }

    /**
     * Replaces all four handlers at once, since there is no setter for a single type. Passing null
     * for any handler makes the matching handle method throw NullPointerException when it is
     * called.
     */
    public static void bind(
            Consumer<GeoMultipartDefinitionManifestS2CPacket> manifests,
            Consumer<GeoMultipartDefinitionChunkS2CPacket> chunks,
            Consumer<GeoMultipartPoseSnapshotS2CPacket> poses,
            Consumer<GeoAnimationTriggerS2CPacket> animations
    ) {
        manifestHandler = manifests;
        chunkHandler = chunks;
        poseHandler = poses;
        animationHandler = animations;
    }

    /**
     * Runs the handler on the calling thread; this class does not switch threads.
     */
    public static void handleManifest(GeoMultipartDefinitionManifestS2CPacket packet) {
        manifestHandler.accept(packet);
    }

    public static void handleChunk(GeoMultipartDefinitionChunkS2CPacket packet) {
        chunkHandler.accept(packet);
    }

    public static void handlePose(GeoMultipartPoseSnapshotS2CPacket packet) {
        poseHandler.accept(packet);
    }

    public static void handleAnimation(GeoAnimationTriggerS2CPacket packet) {
        animationHandler.accept(packet);
    }
}
