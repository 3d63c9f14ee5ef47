/*
 * Client half of definition sync. A manifest is ignored if the client registry already holds that
 * definition id under the same 8-byte hash prefix. Otherwise it goes to the shared assembler, and
 * if the assembler accepts it, a request carrying the full hash is sent to the server. Chunk
 * packets feed the same assembler, and an entry it reports as complete is announced to the pose
 * store by id and compact hash. Both handlers first compare the live connection with the last one
 * seen; on a change they clear the assembler, the client registry and authoritative poses, so no
 * state from an earlier session is kept.
 */
package dev.fentanix.chaoslib.common.multipart.registry;

import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.common.network.c2s.GeoMultipartDefinitionRequestC2SPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.Services;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Client side of definition sync: requests unknown definitions from the server, assembles the
 * received chunks and resets all client state when the connection changes.
 */
@ClientOnly
public final class GeoMultipartDefinitionClientSync {
    /**
     * One assembler serves both handlers, so a manifest and the chunks that follow it meet in the
     * same pending state.
     */
    private static final GeoMultipartDefinitionAssembler ASSEMBLER =
            new GeoMultipartDefinitionAssembler();
    /**
     * Held weakly so a closed connection can still be collected, and compared by identity only.
     * Because it starts out empty, having no connection at all does not trigger a reset.
     */
    private static WeakReference<Object> connectionIdentity = new WeakReference<>(null);

    private GeoMultipartDefinitionClientSync() {
    }

    public static void handleManifest(GeoMultipartDefinitionManifestS2CPacket packet) {
        ensureCurrentConnection();
        byte[] expectedHash = packet.hash();
        long compactHash = GeoMultipartDefinitionCodec.compactHash(expectedHash);
        if (GeoMultipartDefinitionRegistry.getClient(packet.definitionId(), compactHash).isPresent()) {
            return;
        }
        // A refused manifest sends no request, so no chunks are asked for.
        if (ASSEMBLER.acceptManifest(packet, monotonicMillis())) {
            Services.NETWORK.sendToServer(new GeoMultipartDefinitionRequestC2SPacket(
                    packet.definitionId(), expectedHash));
        }
    }

    public static void handleChunk(GeoMultipartDefinitionChunkS2CPacket packet) {
        ensureCurrentConnection();
        ASSEMBLER.acceptChunk(packet, monotonicMillis()).ifPresent(entry ->
                GeoMultipartClientPoseStore.onDefinitionAvailable(
                        entry.definition().id(), entry.compactHash()));
    }

    /**
     * Based on System.nanoTime, so the timestamps given to the assembler are unaffected by changes
     * to the wall clock.
     */
    private static long monotonicMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    private static void ensureCurrentConnection() {
        Object current = Minecraft.getInstance().getConnection();
        if (connectionIdentity.get() == current) {
            return;
        }

        connectionIdentity = new WeakReference<>(current);
        ASSEMBLER.clear();
        GeoMultipartDefinitionRegistry.clearClient();
        GeoMultipartClientPoseStore.clearAuthoritative();
    }
}
