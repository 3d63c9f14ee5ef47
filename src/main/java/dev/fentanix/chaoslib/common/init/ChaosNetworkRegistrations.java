/*
 * Registers the mod's packet types with their stream codecs on the platform network service. One
 * serverbound definition request goes to the server-side sync handler. Four clientbound packets
 * (definition manifest, definition chunk, pose snapshot and animation trigger) go to
 * GeoClientPacketDispatcher. Their real client handlers are bound later in
 * ChaosLibBootstrap.initClient. ChaosLibBootstrap.init calls both methods on every side.
 */
package dev.fentanix.chaoslib.common.init;

import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionServerSync;
import dev.fentanix.chaoslib.common.network.GeoClientPacketDispatcher;
import dev.fentanix.chaoslib.common.network.c2s.GeoMultipartDefinitionRequestC2SPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoAnimationTriggerS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartPoseSnapshotS2CPacket;
import dev.fentanix.chaoslib.common.platform.Services;

public final class ChaosNetworkRegistrations {
    private ChaosNetworkRegistrations() {
    }

    /**
     * The only client-to-server packet is the multipart definition request, which
     * GeoMultipartDefinitionServerSync.handleRequest answers.
     */
    public static void register() {
        Services.NETWORK.registerServerbound(
                GeoMultipartDefinitionRequestC2SPacket.TYPE,
                GeoMultipartDefinitionRequestC2SPacket.STREAM_CODEC,
                GeoMultipartDefinitionServerSync::handleRequest);
    }

    /**
     * Each clientbound packet targets a dispatcher method instead of a client class directly. This
     * registration therefore names no client-only handler, and the actual targets come from
     * GeoClientPacketDispatcher.bind.
     */
    public static void registerClientbound() {
        Services.NETWORK.registerClientbound(
                GeoMultipartDefinitionManifestS2CPacket.TYPE,
                GeoMultipartDefinitionManifestS2CPacket.STREAM_CODEC,
                GeoClientPacketDispatcher::handleManifest);
        Services.NETWORK.registerClientbound(
                GeoMultipartDefinitionChunkS2CPacket.TYPE,
                GeoMultipartDefinitionChunkS2CPacket.STREAM_CODEC,
                GeoClientPacketDispatcher::handleChunk);
        Services.NETWORK.registerClientbound(
                GeoMultipartPoseSnapshotS2CPacket.TYPE,
                GeoMultipartPoseSnapshotS2CPacket.STREAM_CODEC,
                GeoClientPacketDispatcher::handlePose);
        Services.NETWORK.registerClientbound(
                GeoAnimationTriggerS2CPacket.TYPE,
                GeoAnimationTriggerS2CPacket.STREAM_CODEC,
                GeoClientPacketDispatcher::handleAnimation);
    }
}
