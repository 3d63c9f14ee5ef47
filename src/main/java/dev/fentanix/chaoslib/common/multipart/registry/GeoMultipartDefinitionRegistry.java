/*
 * Holds encoded definitions for the server and the client in two separate maps. Both are keyed by
 * definition id plus compact hash and capped at 512 entries, with least-recently-used eviction.
 * Server entries are encoded and hashed here; client entries arrive already encoded and are stored
 * only after their bytes match the expected hash and decode. A per-id override map on the server
 * keeps the registered definition with the highest revision. Entries copy their byte arrays on the
 * way in and out, so callers cannot change the stored encoding.
 */
package dev.fentanix.chaoslib.common.multipart.registry;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartDefinition;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class GeoMultipartDefinitionRegistry {
    private static final int MAX_ENTRIES_PER_SIDE = 512;

    private static final Map<Key, Entry> SERVER_ENTRIES = boundedEntries();
    private static final Map<Key, Entry> CLIENT_ENTRIES = boundedEntries();
    private static final Map<ResourceLocation, Entry> SERVER_OVERRIDES =
            new ConcurrentHashMap<>();

    // Access-ordered map that evicts the least recently used entry once full.
    private static Map<Key, Entry> boundedEntries() {
        // true selects access order, so get refreshes an entry as well as put. Because an
        // access-ordered get modifies the map, reads need the synchronized wrapper too.
        return Collections.synchronizedMap(new LinkedHashMap<Key, Entry>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key, Entry> eldest) {
                return size() > MAX_ENTRIES_PER_SIDE;
            }
        });
    }

    private GeoMultipartDefinitionRegistry() {}

    public static Entry registerServer(GeoMultipartDefinition definition) {
        byte[] encoded = GeoMultipartDefinitionCodec.encode(definition);
        return register(SERVER_ENTRIES, definition, encoded,
                GeoMultipartDefinitionCodec.hash(encoded));
    }

    public static Entry registerServerOverride(GeoMultipartDefinition definition) {
        Entry entry = registerServer(definition);
        // Ties go to the later call: an equal revision replaces the current override, while a
        // lower one leaves it in place. The definition is still added to SERVER_ENTRIES either
        // way.
        SERVER_OVERRIDES.compute(definition.id(), (id, previous) ->
                previous == null || previous.definition().revision() <= definition.revision()
                        ? entry : previous);
        // Read back after compute, so the caller gets the override actually in force, which may be
        // an earlier entry.
        return SERVER_OVERRIDES.get(definition.id());
    }

    public static Entry registerClientEncoded(byte[] encoded, byte[] expectedHash) {
        if (!GeoMultipartDefinitionCodec.hashMatches(encoded, expectedHash)) {
            throw new IllegalArgumentException("Multipart definition hash mismatch");
        }
        GeoMultipartDefinition definition = GeoMultipartDefinitionCodec.decode(encoded);
        return register(CLIENT_ENTRIES, definition, encoded, expectedHash);
    }

    private static Entry register(Map<Key, Entry> entries, GeoMultipartDefinition definition,
            byte[] encoded, byte[] hash) {
        Key key = new Key(definition.id(), GeoMultipartDefinitionCodec.compactHash(hash));
        // computeIfAbsent keeps the first entry for a key, so registering the same id and compact
        // hash again returns the existing entry.
        return entries.computeIfAbsent(key, ignored ->
                new Entry(definition, encoded, hash));
    }

    public static Optional<Entry> getServer(ResourceLocation id, byte[] hash) {
        // Looks up by compact hash, then confirms that all 32 bytes of the stored hash match.
        return getServer(id, GeoMultipartDefinitionCodec.compactHash(hash))
                .filter(entry -> entry.hashMatches(hash));
    }

    public static Optional<Entry> getServer(ResourceLocation id, long compactHash) {
        return Optional.ofNullable(SERVER_ENTRIES.get(new Key(id, compactHash)));
    }

    public static Optional<Entry> getServerOverride(ResourceLocation id) {
        return Optional.ofNullable(SERVER_OVERRIDES.get(id));
    }

    public static boolean hasServerOverrides() {
        return !SERVER_OVERRIDES.isEmpty();
    }

    public static Optional<Entry> getClient(ResourceLocation id, long compactHash) {
        return Optional.ofNullable(CLIENT_ENTRIES.get(new Key(id, compactHash)));
    }

    /**
     * Clears all three maps, whereas clearClient touches only the client map.
     */
    public static void clear() {
        SERVER_ENTRIES.clear();
        SERVER_OVERRIDES.clear();
        CLIENT_ENTRIES.clear();
    }

    public static void clearClient() {
        CLIENT_ENTRIES.clear();
    }

    private record Key(ResourceLocation id, long compactHash) {}

    public static final class Entry {
        private final GeoMultipartDefinition definition;
        private final byte[] encoded;
        private final byte[] hash;
        /**
         * Cached once from the cloned hash so lookups need not recompute it.
         */
        private final long compactHash;

        private Entry(GeoMultipartDefinition definition, byte[] encoded, byte[] hash) {
            this.definition = definition;
            this.encoded = encoded.clone();
            this.hash = hash.clone();
            this.compactHash = GeoMultipartDefinitionCodec.compactHash(this.hash);
        }

        public GeoMultipartDefinition definition() {
            return definition;
        }

        public byte[] encoded() {
            return encoded.clone();
        }

        public byte[] hash() {
            return hash.clone();
        }

        public int encodedLength() {
            return encoded.length;
        }

        public long compactHash() {
            return compactHash;
        }

        /**
         * Copies encoded bytes from index from up to, but not including, to. A reversed or
         * out-of-range pair throws from the array allocation or arraycopy.
         */
        byte[] encodedChunk(int from, int to) {
            byte[] chunk = new byte[to - from];
            System.arraycopy(encoded, from, chunk, 0, chunk.length);
            return chunk;
        }

        boolean hashMatches(byte[] expected) {
            return MessageDigest.isEqual(hash, expected);
        }
    }
}
