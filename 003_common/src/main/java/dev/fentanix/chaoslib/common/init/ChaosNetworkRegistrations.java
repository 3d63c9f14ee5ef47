/*
 * Registers the mod's packet types with Services.NETWORK, each as an ID, a decode function and a
 * handler. register() adds the one serverbound definition request, handled by
 * GeoMultipartDefinitionServerSync. registerClientbound() adds four clientbound packets whose
 * handlers are GeoClientPacketDispatcher methods, which initClient() later binds to the
 * client-side handler classes, keeping these registrations free of direct references to those
 * classes.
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

    public static void register() {
        // Called from init() alongside registerClientbound(), so both directions are registered on
        // whichever side runs common setup.
        Services.NETWORK.registerServerbound(
                GeoMultipartDefinitionRequestC2SPacket.ID,
                GeoMultipartDefinitionRequestC2SPacket::decode,
                GeoMultipartDefinitionServerSync::handleRequest);
    }

    public static void registerClientbound() {
        Services.NETWORK.registerClientbound(
                GeoMultipartDefinitionManifestS2CPacket.ID,
                GeoMultipartDefinitionManifestS2CPacket::decode,
                GeoClientPacketDispatcher::handleManifest);
        Services.NETWORK.registerClientbound(
                GeoMultipartDefinitionChunkS2CPacket.ID,
                GeoMultipartDefinitionChunkS2CPacket::decode,
                GeoClientPacketDispatcher::handleChunk);
        Services.NETWORK.registerClientbound(
                GeoMultipartPoseSnapshotS2CPacket.ID,
                GeoMultipartPoseSnapshotS2CPacket::decode,
                GeoClientPacketDispatcher::handlePose);
        Services.NETWORK.registerClientbound(
                GeoAnimationTriggerS2CPacket.ID,
                GeoAnimationTriggerS2CPacket::decode,
                GeoClientPacketDispatcher::handleAnimation);
    }
}
