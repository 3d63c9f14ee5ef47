/*
 * Handles the definition manifest and chunk packets that reach the client. A manifest whose id and
 * compact hash are already in the client registry is ignored; otherwise it goes to a shared
 * assembler, and if the assembler accepts it, a request carrying the id and full hash is sent to
 * the server. Chunks go to the same assembler, and when one completes a definition, the pose store
 * is given its id and compact hash. Both handlers first compare the current connection object with
 * a weakly held one. If they differ, the handlers wipe the assembler, the client registry and the
 * authoritative poses.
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

import net.minecraft.class_310;

@ClientOnly
public final class GeoMultipartDefinitionClientSync {
    private static final GeoMultipartDefinitionAssembler ASSEMBLER =
            new GeoMultipartDefinitionAssembler();
    /**
     * Weak, so a dropped connection object is not kept alive here. It starts empty, so the first
     * handler call resets state unless the current connection object is itself null.
     */
    private static WeakReference<Object> connectionIdentity = new WeakReference<>(null);

    private GeoMultipartDefinitionClientSync() {}

    public static void handleManifest(GeoMultipartDefinitionManifestS2CPacket packet) {
        ensureCurrentConnection();
        byte[] hash = packet.hash();
        long compactHash = GeoMultipartDefinitionCodec.compactHash(hash);
        // The definition was already assembled on this connection, so no request is sent.
        if (GeoMultipartDefinitionRegistry.getClient(packet.definitionId(), compactHash)
                .isPresent()) {
            return;
        }
        if (ASSEMBLER.acceptManifest(packet, monotonicMillis())) {
            Services.NETWORK.sendToServer(new GeoMultipartDefinitionRequestC2SPacket(
                    packet.definitionId(), hash));
        }
    }

    public static void handleChunk(GeoMultipartDefinitionChunkS2CPacket packet) {
        ensureCurrentConnection();
        ASSEMBLER.acceptChunk(packet, monotonicMillis()).ifPresent(entry ->
                GeoMultipartClientPoseStore.onDefinitionAvailable(
                        entry.definition().id(), entry.compactHash()));
    }

    /**
     * System.nanoTime is monotonic, so wall-clock changes cannot distort the assembler's 10-second
     * expiry.
     */
    private static long monotonicMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    // Drops all client-side state whenever the network connection changes.
    private static void ensureCurrentConnection() {
        Object current = class_310.method_1551().method_1562();
        if (connectionIdentity.get() == current) {
            return;
        }
        connectionIdentity = new WeakReference<>(current);
        ASSEMBLER.clear();
        GeoMultipartDefinitionRegistry.clearClient();
        GeoMultipartClientPoseStore.clearAuthoritative();
    }
}
