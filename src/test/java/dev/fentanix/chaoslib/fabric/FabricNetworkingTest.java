/*
 * Tests the Fabric network service over a local connection and the limits that packet constructors
 * enforce. The first test registers handlers for the definition request, manifest and chunk
 * packets. It shows that client receivers do nothing until activateClientReceivers() is called,
 * and that handlers run only when the client and server task queues are drained. Every field, and
 * the sending player, must survive the trip. The second test covers the range checks and the
 * packet's own copy of the hash.
 */
package dev.fentanix.chaoslib.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.network.c2s.GeoMultipartDefinitionRequestC2SPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;
import dev.fentanix.chaoslib.common.platform.Services;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;

class FabricNetworkingTest {
    private static final ResourceLocation DRAGON = ChaosLib.id("example_dragon");

    /**
     * Instance fields, so each test method gets a fresh server, level, player and client.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel(server, new DimensionDataStorage(Path.of("unused"), new HolderLookup.Provider() { }));
    private final ServerPlayer player = new ServerPlayer(server, level);
    private final Minecraft client = new Minecraft();
    private final List<Object> clientReceived = new ArrayList<>();
    /**
     * The server handler records a list of [packet, sender] so the sender can be checked as well.
     */
    private final List<Object> serverReceived = new ArrayList<>();

    @Test
    void packetsTravelBetweenServerAndClientOnceTheClientReceiversAreActive() {
        // Links the player to the local client; packets sent to this player reach it.
        LocalConnection.connect(player);
        Services.NETWORK.registerServerbound(GeoMultipartDefinitionRequestC2SPacket.TYPE, GeoMultipartDefinitionRequestC2SPacket.STREAM_CODEC,
                (packet, sender) -> serverReceived.add(List.of(packet, sender)));
        Services.NETWORK.registerClientbound(GeoMultipartDefinitionManifestS2CPacket.TYPE, GeoMultipartDefinitionManifestS2CPacket.STREAM_CODEC, clientReceived::add);
        Services.NETWORK.registerClientbound(GeoMultipartDefinitionChunkS2CPacket.TYPE, GeoMultipartDefinitionChunkS2CPacket.STREAM_CODEC, clientReceived::add);
        byte[] hash = hash();
        // Revision 3, 30,000 encoded bytes in 2 chunks, with the fixed 32-byte hash.
        GeoMultipartDefinitionManifestS2CPacket manifest = new GeoMultipartDefinitionManifestS2CPacket(DRAGON, 3, 30_000, 2, hash);
        GeoMultipartDefinitionChunkS2CPacket chunk = new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 1, 2, new byte[] {5, 6, 7});

        Services.NETWORK.sendToPlayer(player, manifest);
        client.runAllTasks();
        // Even with the client's queue drained, a packet sent before activation reaches no
        // receiver.
        assertEquals(List.of(), clientReceived, "receivers wait for activateClientReceivers()");

        Services.NETWORK.activateClientReceivers();
        Services.NETWORK.sendToPlayer(player, manifest);
        // Tracking sends include the player's own client here, which is why the chunk arrives as
        // the second received packet.
        Services.NETWORK.sendToTracking(player, chunk);
        Services.NETWORK.sendToServer(new GeoMultipartDefinitionRequestC2SPacket(DRAGON, hash));
        // Sending only queues the handlers; nothing lands until the client and server task queues
        // run.
        assertEquals(List.of(), clientReceived, "handlers run on the client thread");
        client.runAllTasks();
        server.runAllTasks();

        assertEquals(2, clientReceived.size());
        GeoMultipartDefinitionManifestS2CPacket gotManifest = (GeoMultipartDefinitionManifestS2CPacket) clientReceived.get(0);
        assertEquals(List.of(DRAGON, 3, 30_000, 2), List.of(gotManifest.definitionId(), gotManifest.revision(), gotManifest.encodedBytes(), gotManifest.chunkCount()));
        assertArrayEquals(hash, gotManifest.hash());
        GeoMultipartDefinitionChunkS2CPacket gotChunk = (GeoMultipartDefinitionChunkS2CPacket) clientReceived.get(1);
        assertEquals(List.of(DRAGON, 1, 2), List.of(gotChunk.definitionId(), gotChunk.chunkIndex(), gotChunk.chunkCount()));
        assertArrayEquals(hash, gotChunk.hash());
        assertArrayEquals(new byte[] {5, 6, 7}, gotChunk.data());
        assertEquals(1, serverReceived.size());
        GeoMultipartDefinitionRequestC2SPacket request = (GeoMultipartDefinitionRequestC2SPacket) ((List<?>) serverReceived.get(0)).get(0);
        assertEquals(DRAGON, request.definitionId());
        assertArrayEquals(hash, request.hash());
        // The handler gets the very ServerPlayer object that sent the request.
        assertSame(player, ((List<?>) serverReceived.get(0)).get(1));

        ServerPlayer otherClient = new ServerPlayer(server, level);
        // This player was never connected, so the manifest reaches no client receiver and the
        // count stays at 2.
        Services.NETWORK.sendToPlayer(otherClient, manifest);
        client.runAllTasks();
        assertEquals(2, clientReceived.size(), "a client that registered nothing receives nothing");
    }

    @Test
    void packetsRefuseFieldsOutsideTheirLimits() {
        byte[] hash = hash();
        // A hash must be exactly 32 bytes; 31 and 33 are refused.
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionRequestC2SPacket(DRAGON, new byte[31]));
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, new byte[33], 0, 1, new byte[1]));
        // The largest accepted chunk: the last index of 22 chunks, carrying 24,576 bytes.
        new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 21, 22, new byte[24576]);
        // 22 chunks is the ceiling: 524,288 / 24,576 is about 21.3, so 22 chunks of 24,576 bytes
        // already hold the largest definition allowed.
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 0, 23, new byte[1]));
        // The count must be at least 1 and the index must lie in 0 to count - 1; the next two
        // lines test an index equal to the count and a negative one.
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 0, 0, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 2, 2, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, -1, 2, new byte[1]));
        // Chunk data must be between 1 and 24,576 bytes.
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 0, 1, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionChunkS2CPacket(DRAGON, hash, 0, 1, new byte[24577]));
        new GeoMultipartDefinitionManifestS2CPacket(DRAGON, 0, 524288, 22, hash);
        // The manifest caps encoded bytes at 524,288; one more is refused, and so is zero below.
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionManifestS2CPacket(DRAGON, 0, 524289, 22, hash));
        assertThrows(IllegalArgumentException.class, () -> new GeoMultipartDefinitionManifestS2CPacket(DRAGON, 0, 0, 1, hash));
        byte[] original = hash();
        GeoMultipartDefinitionRequestC2SPacket request = new GeoMultipartDefinitionRequestC2SPacket(DRAGON, original);
        // Changing the caller's array after construction must leave the packet's hash as it was.
        original[0] = 99;
        assertTrue(request.hash()[0] != 99, "the packet keeps its own copy of the hash");
    }

    /**
     * A fixed 32-byte pattern of i * 7 cast to byte; from i = 19 on the values wrap, for example 7
     * * 31 = 217 becomes -39.
     */
    private static byte[] hash() {
        byte[] hash = new byte[32];
        for (int i = 0; i < hash.length; i++) hash[i] = (byte) (i * 7);
        return hash;
    }
}
