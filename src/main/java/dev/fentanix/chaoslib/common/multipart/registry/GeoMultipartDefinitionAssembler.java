/*
 * Rebuilds a definition sent as fixed-size chunks, keyed by definition id plus compact hash. A
 * manifest must be accepted first; it opens a pending slot whose chunk array is sized from the
 * manifest. Each chunk is checked against that slot and stored once. When the last missing chunk
 * arrives, the bytes are joined, checked against the manifest's length, hash, id and revision, and
 * registered in the client registry. Slots older than 10 seconds are dropped at the start of each
 * accept call, and all public methods synchronize on the instance.
 */
package dev.fentanix.chaoslib.common.multipart.registry;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartDefinition;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class GeoMultipartDefinitionAssembler {
    /**
     * Insertion-ordered; acceptManifest stops opening new keys at 16.
     */
    private final Map<Key, Pending> pending = new LinkedHashMap<>();

    public synchronized boolean acceptManifest(GeoMultipartDefinitionManifestS2CPacket manifest,
            long nowMillis) {
        expire(nowMillis);
        Key key = keyOf(manifest.definitionId(), manifest.hash());
        // A manifest for a key that is already pending passes this check and replaces the slot,
        // dropping the chunks received so far.
        if (pending.size() >= 16 &&
                !pending.containsKey(key)) {
            return false;
        }
        if (manifest.encodedBytes() <= 0 ||
                manifest.encodedBytes() > 524288) {
            return false;
        }
        // Chunks are 24576 bytes each; the last one may be shorter.
        int expectedChunks = (manifest.encodedBytes() +
                24576 - 1) /
                        24576;
        // This is ceiling division. For example, 50000 bytes gives (50000 + 24575) / 24576 = 3
        // chunks, so a manifest claiming 2 or 4 is refused.
        if (manifest.chunkCount() != expectedChunks) {
            return false;
        }
        pending.put(key, new Pending(manifest, nowMillis));
        return true;
    }

    public synchronized Optional<GeoMultipartDefinitionRegistry.Entry> acceptChunk(
            GeoMultipartDefinitionChunkS2CPacket chunk, long nowMillis) {
        expire(nowMillis);
        byte[] chunkHash = chunk.hash();
        Key key = keyOf(chunk.definitionId(), chunkHash);
        Pending state = pending.get(key);
        // The full-hash comparison separates two hashes that share the same 8-byte compact key.
        if (state == null ||
                state.manifest.chunkCount() != chunk.chunkCount() ||
                !Arrays.equals(state.manifest.hash(), chunkHash) ||
                chunk.chunkIndex() < 0 ||
                chunk.chunkIndex() >= state.chunks.length) {
            return Optional.empty();
        }

        byte[] data = chunk.data();
        // Every chunk is full size except the last. For example, with 50000 bytes, chunk 2 must be
        // 50000 - 49152 = 848 bytes.
        int expectedLength = Math.min(24576,
                state.manifest.encodedBytes() -
                        chunk.chunkIndex() * 24576);
        if (data.length != expectedLength) {
            // A wrong-sized chunk abandons the whole transfer, not just this chunk.
            pending.remove(key);
            return Optional.empty();
        }
        // A repeated identical chunk is tolerated and not counted twice; a differing repeat
        // discards the transfer.
        if (state.chunks[chunk.chunkIndex()] == null) {
            state.chunks[chunk.chunkIndex()] = data;
            state.received++;
        } else if (!Arrays.equals(state.chunks[chunk.chunkIndex()], data)) {
            pending.remove(key);
            return Optional.empty();
        }
        if (state.received != state.chunks.length) {
            return Optional.empty();
        }

        // Removed before verification, so a failed length or hash check still frees the slot.
        pending.remove(key);
        ByteArrayOutputStream output = new ByteArrayOutputStream(state.manifest.encodedBytes());
        for (byte[] piece : state.chunks) {
            output.write(piece, 0, piece.length);
        }
        byte[] encoded = output.toByteArray();
        if (encoded.length != state.manifest.encodedBytes() ||
                !GeoMultipartDefinitionCodec.hashMatches(encoded, state.manifest.hash())) {
            return Optional.empty();
        }
        GeoMultipartDefinition decoded = GeoMultipartDefinitionCodec.decode(encoded);
        // The decoded id and revision must equal those the manifest announced.
        if (!decoded.id().equals(state.manifest.definitionId()) ||
                decoded.revision() != state.manifest.revision()) {
            return Optional.empty();
        }
        return Optional.of(GeoMultipartDefinitionRegistry.registerClientEncoded(
                encoded, state.manifest.hash()));
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    public synchronized void clear() {
        pending.clear();
    }

    private void expire(long nowMillis) {
        // Age is measured from the manifest's arrival, not from the last chunk, so a whole
        // transfer gets 10 seconds.
        pending.entrySet().removeIf(entry ->
                nowMillis - entry.getValue().startedMillis > 10_000L);
    }

    private static Key keyOf(ResourceLocation id, byte[] hash) {
        return new Key(id, GeoMultipartDefinitionCodec.compactHash(hash));
    }

    private record Key(ResourceLocation id, long compactHash) {}

    private static final class Pending {
        private final GeoMultipartDefinitionManifestS2CPacket manifest;
        private final long startedMillis;
        private final byte[][] chunks;
        private int received;

        private Pending(GeoMultipartDefinitionManifestS2CPacket manifest, long startedMillis) {
            this.manifest = manifest;
            this.startedMillis = startedMillis;
            this.chunks = new byte[manifest.chunkCount()][];
        }
    }
}
