/*
 * Sends definitions to players on the server side. A manifest announces a definition's id,
 * revision, length, chunk count and hash, and the client may then ask for the full bytes. A
 * request is answered only if the id and hash match a registered entry and the player's rate
 * window allows it. The whole definition is then sent at once as a series of fixed-size chunks.
 * Each player's window is keyed by UUID in a concurrent map and locked on the window itself while
 * it is updated.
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

/**
 * Bounded per-player delivery of multipart definitions in chunks, rate limited per tick window.
 */
public final class GeoMultipartDefinitionServerSync {
    /**
     * Each player may receive at most 1 MiB of definition bytes per window of 200 game ticks.
     */
    private static final long MAX_BYTES_PER_WINDOW = 1024L * 1024L;
    private static final long WINDOW_TICKS = 200L;
    private static final Map<UUID, RequestWindow> REQUEST_WINDOWS = new ConcurrentHashMap<>();

    private GeoMultipartDefinitionServerSync() {
    }

    public static void sendManifest(
            ServerPlayer player, GeoMultipartDefinitionRegistry.Entry entry) {
        var encodedLength = entry.encodedLength();
        Services.NETWORK.sendToPlayer(player, new GeoMultipartDefinitionManifestS2CPacket(
                entry.definition().id(), entry.definition().revision(), encodedLength,
                chunkCount(encodedLength), entry.hash()));
    }

    public static void handleRequest(
            GeoMultipartDefinitionRequestC2SPacket request, ServerPlayer player) {
        var entry = GeoMultipartDefinitionRegistry.getServer(
                request.definitionId(), request.hash()).orElse(null);
        // Unknown pairs and refused requests get no reply of any kind.
        if (entry == null || !allowRequest(player, entry)) {
            return;
        }
        var chunkCount = chunkCount(entry.encodedLength());
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            // With 24576-byte chunks, an entry of 50000 bytes is sent as [0,24576), [24576,49152)
            // and [49152,50000), so the last chunk holds 848 bytes.
            var start = chunkIndex * 24576;
            var end = Math.min(
                    entry.encodedLength(),
                    start + 24576);
            Services.NETWORK.sendToPlayer(player, new GeoMultipartDefinitionChunkS2CPacket(
                    entry.definition().id(), entry.hash(), chunkIndex, chunkCount,
                    entry.encodedChunk(start, end)));
        }
    }

    public static void forget(ServerPlayer player) {
        REQUEST_WINDOWS.remove(player.getUUID());
    }

    /**
     * Ceiling division, for example (50000 + 24575) / 24576 = 3. A length of 0 gives 0 chunks.
     */
    private static int chunkCount(int encodedLength) {
        var payloadSize = 24576;
        return (encodedLength + payloadSize - 1) / payloadSize;
    }

    private static boolean allowRequest(
            ServerPlayer player, GeoMultipartDefinitionRegistry.Entry entry) {
        // Uses game time from the player's level, so the windows are measured in ticks.
        var now = player.level().getGameTime();
        pruneStaleWindows(now);
        var window = REQUEST_WINDOWS.computeIfAbsent(
                player.getUUID(), ignored -> new RequestWindow(now));
        synchronized (window) {
            // The window restarts once 200 ticks have passed, or if game time has gone backwards.
            if (now - window.startedTick >= WINDOW_TICKS || now < window.startedTick) {
                window.startedTick = now;
                window.sentBytes = 0L;
                window.served.clear();
            }
            // The definition is marked as served before the byte check. A definition refused for
            // the budget therefore stays refused on repeat requests until the window restarts.
            if (!window.served.add(new ServedDefinition(
                    entry.definition().id(), entry.compactHash()))) {
                return false;
            }
            if (window.sentBytes + entry.encodedLength() > MAX_BYTES_PER_WINDOW) {
                return false;
            }
            window.sentBytes += entry.encodedLength();
            return true;
        }
    }

    /**
     * Removes the windows of every player that are more than 400 ticks old or start in the future.
     * This keeps the map from growing, and a pruned player simply gets a fresh window later.
     */
    private static void pruneStaleWindows(long now) {
        REQUEST_WINDOWS.values().removeIf(window -> {
            synchronized (window) {
                return now - window.startedTick > WINDOW_TICKS * 2L || now < window.startedTick;
            }
        });
    }

    private record ServedDefinition(ResourceLocation id, long compactHash) {
    }

    /**
     * All fields are read and written only while holding this object's monitor.
     */
    private static final class RequestWindow {
        private long startedTick;
        private long sentBytes;
        private final Set<ServedDefinition> served = new HashSet<>();

        private RequestWindow(long startedTick) {
            this.startedTick = startedTick;
        }
    }
}
