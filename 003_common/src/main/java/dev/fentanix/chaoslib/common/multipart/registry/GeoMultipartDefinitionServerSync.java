/*
 * Serves multipart definition data to players on the server. sendManifest announces a definition's
 * id, revision, encoded length, chunk count and hash. handleRequest answers a client request by
 * sending the encoded bytes in chunks of 24576. Every request passes a per-player rate window in
 * REQUEST_WINDOWS, which caps the bytes sent per 200 ticks and refuses the same definition and
 * hash twice within one window. forget drops a player's window, and each request also prunes stale
 * windows.
 */
package dev.fentanix.chaoslib.common.multipart.registry;

import dev.fentanix.chaoslib.common.network.c2s.GeoMultipartDefinitionRequestC2SPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;
import dev.fentanix.chaoslib.common.platform.Services;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class GeoMultipartDefinitionServerSync {
    private static final long MAX_BYTES_PER_WINDOW = 1048576L;
    private static final long WINDOW_TICKS = 200L;

    /**
     * Holds one window per player UUID, and a window's fields are read and changed only while
     * holding that window's own lock.
     */
    private static final Map<UUID, RequestWindow> REQUEST_WINDOWS = new ConcurrentHashMap<>();

    private GeoMultipartDefinitionServerSync() {
    }

    public static void sendManifest(ServerPlayer player, GeoMultipartDefinitionRegistry.Entry entry) {
        int encodedLength = entry.encodedLength();
        Services.NETWORK.sendToPlayer(player, new GeoMultipartDefinitionManifestS2CPacket(
                entry.definition().id(),
                entry.definition().revision(),
                encodedLength,
                chunkCount(encodedLength),
                entry.hash()
        ));
    }

    public static void handleRequest(GeoMultipartDefinitionRequestC2SPacket request, ServerPlayer player) {
        // When the registry yields no entry for this id and hash, the request is ignored and
        // nothing is sent back.
        GeoMultipartDefinitionRegistry.Entry entry = GeoMultipartDefinitionRegistry.getServer(request.definitionId(), request.hash()).orElse(null);
        if (entry == null || !allowRequest(player, entry)) {
            return;
        }

        int chunkCount = chunkCount(entry.encodedLength());
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            // Chunk i covers bytes from i*24576 up to min(length, (i+1)*24576); for 50000 bytes
            // that gives 0-24576, 24576-49152 and a short last chunk of 49152-50000.
            int from = chunkIndex * 24576;
            int to = Math.min(entry.encodedLength(), from + 24576);
            Services.NETWORK.sendToPlayer(player, new GeoMultipartDefinitionChunkS2CPacket(
                    entry.definition().id(),
                    entry.hash(),
                    chunkIndex,
                    chunkCount,
                    entry.encodedChunk(from, to)
            ));
        }
    }

    public static void forget(ServerPlayer player) {
        REQUEST_WINDOWS.remove(player.m_20148_());
    }

    private static int chunkCount(int encodedLength) {
        // Ceiling division: 50000 gives 74575 / 24576 = 3, exactly 49152 gives 2, and 0 gives 0,
        // so an empty entry sends no chunks.
        return (encodedLength + 24576 - 1) / 24576;
    }

    private static boolean allowRequest(ServerPlayer player, GeoMultipartDefinitionRegistry.Entry entry) {
        long gameTick = player.m_9236_().m_46467_();
        pruneStaleWindows(gameTick);
        RequestWindow window = REQUEST_WINDOWS.computeIfAbsent(player.m_20148_(), ignored -> new RequestWindow(gameTick));

        synchronized (window) {
            // Starts a fresh window once 200 ticks have passed, or when gameTick is behind the
            // window start, so a backwards tick jump cannot pin the window.
            if (gameTick - window.startedTick >= WINDOW_TICKS || gameTick < window.startedTick) {
                window.startedTick = gameTick;
                window.sentBytes = 0L;
                window.served.clear();
            }

            ServedDefinition key = new ServedDefinition(entry.definition().id(), entry.compactHash());
            // The key is recorded before the byte check, so a definition refused for the
            // 1048576-byte budget stays refused until the window resets; after 900000 bytes, for
            // example, a 200000-byte entry is rejected.
            if (!window.served.add(key) || window.sentBytes + entry.encodedLength() > MAX_BYTES_PER_WINDOW) {
                return false;
            }

            window.sentBytes += entry.encodedLength();
            return true;
        }
    }

    private static void pruneStaleWindows(long gameTick) {
        REQUEST_WINDOWS.values().removeIf(window -> {
            synchronized (window) {
                // Removes windows only after 400 ticks, twice the window length, so one between
                // 200 and 400 ticks old survives here and is reset by allowRequest instead.
                return gameTick - window.startedTick > WINDOW_TICKS * 2L || gameTick < window.startedTick;
            }
        });
    }

    private static final class RequestWindow {
        private final Set<ServedDefinition> served = new HashSet<>();
        private long startedTick;
        private long sentBytes;

        private RequestWindow(long startedTick) {
            this.startedTick = startedTick;
        }
    }

    private record ServedDefinition(ResourceLocation id, long compactHash) {
    }
}
