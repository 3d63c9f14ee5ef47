/*
 * Announces encoded multipart definitions to players and streams the encoded bytes back on request
 * in chunks of 24576 bytes. sendManifest gives the player the id, revision, byte length, chunk
 * count and hash. handleRequest looks the entry up by id and hash, checks the per-player rate
 * window, then sends every chunk in index order. The shared REQUEST_WINDOWS map, keyed by player
 * UUID, limits each player to 1 MiB, and to one send per id and compact hash, every 200 ticks.
 * forget drops a player's window.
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

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class GeoMultipartDefinitionServerSync {
    private static final long MAX_BYTES_PER_WINDOW = 1024L * 1024L;
    private static final long WINDOW_TICKS = 200L;
    private static final Map<UUID, RequestWindow> REQUEST_WINDOWS = new ConcurrentHashMap<>();

    private GeoMultipartDefinitionServerSync() {}

    public static void sendManifest(class_3222 player, GeoMultipartDefinitionRegistry.Entry entry) {
        // The chunk count in the manifest comes from the same formula handleRequest uses, so it
        // matches the number of chunk packets a request produces.
        int bytes = entry.encodedLength();
        Services.NETWORK.sendToPlayer(player, new GeoMultipartDefinitionManifestS2CPacket(
                entry.definition().id(),
                entry.definition().revision(),
                bytes,
                chunkCount(bytes),
                entry.hash()));
    }

    public static void handleRequest(GeoMultipartDefinitionRequestC2SPacket request, class_3222 player) {
        GeoMultipartDefinitionRegistry.Entry entry = GeoMultipartDefinitionRegistry
                .getServer(request.definitionId(), request.hash())
                .orElse(null);
        // Requests for an unknown id or a hash with no matching entry get no reply at all.
        if (entry == null) {
            return;
        }
        if (!allowRequest(player, entry)) {
            return;
        }
        int chunkCount = chunkCount(entry.encodedLength());
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            // Chunk ranges are half-open. With 50000 bytes the chunks cover 0..24576, 24576..49152
            // and 49152..50000, so the last chunk is 848 bytes long.
            int from = chunkIndex * 24576;
            int to = Math.min(entry.encodedLength(), from + 24576);
            Services.NETWORK.sendToPlayer(player, new GeoMultipartDefinitionChunkS2CPacket(
                    entry.definition().id(),
                    entry.hash(),
                    chunkIndex,
                    chunkCount,
                    entry.encodedChunk(from, to)));
        }
    }

    public static void forget(class_3222 player) {
        REQUEST_WINDOWS.remove(player.method_5667());
    }

    private static int chunkCount(int bytes) {
        // Ceiling division: 50000 bytes gives (50000 + 24575) / 24576 = 3, and 0 bytes gives 0, so
        // an empty entry sends no chunk packets.
        return (bytes + 24576 - 1) / 24576;
    }

    private static boolean allowRequest(class_3222 player, GeoMultipartDefinitionRegistry.Entry entry) {
        long gameTick = player.method_37908().method_8510();
        pruneStaleWindows(gameTick);
        RequestWindow window = REQUEST_WINDOWS.computeIfAbsent(
                player.method_5667(),
                ignored -> new RequestWindow(gameTick));

        synchronized (window) {
            // A window restarts once 200 ticks have passed since it began, or when the tick is
            // earlier than its start. For example, a window started at tick 1000 resets at tick
            // 1200.
            if (gameTick - window.startedTick >= WINDOW_TICKS || gameTick < window.startedTick) {
                window.startedTick = gameTick;
                window.sentBytes = 0L;
                window.served.clear();
            }
            // The definition is recorded as served before the byte check, so an entry the budget
            // rejects is also refused as a duplicate for the rest of the window.
            if (!window.served.add(new ServedDefinition(
                    entry.definition().id(),
                    entry.compactHash()))) {
                return false;
            }
            if (window.sentBytes + entry.encodedLength() > MAX_BYTES_PER_WINDOW) {
                return false;
            }
            window.sentBytes += entry.encodedLength();
            return true;
        }
    }

    private static void pruneStaleWindows(long gameTick) {
        REQUEST_WINDOWS.values().removeIf(window -> {
            synchronized (window) {
                // On every request, this removes any player's window that is more than 400 ticks
                // old or that started after the current tick.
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

    private record ServedDefinition(class_2960 id, long compactHash) {}
}
