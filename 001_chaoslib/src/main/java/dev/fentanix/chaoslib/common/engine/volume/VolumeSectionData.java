/*
 * Holds the per-section values of every declared DataKey in storage picked by the key's kind:
 * fixed 4096-entry arrays for dense ints (byte, short or int wide), a 64-long bitset for dense
 * booleans, and an index-to-object map for sparse keys. get, set, contains, remove and clear
 * dispatch on the kind and read the key's declared default wherever no storage exists. write turns
 * the allocated storage into one compound per group keyed by the key id string, and read rebuilds
 * it, resolving ids through DataKeyRegistry and skipping ids it cannot resolve.
 */
package dev.fentanix.chaoslib.common.engine.volume;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.volume.DataKey;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2960;

/**
 * The declared {@link DataKey} values held by one 16^3 section. Plain data — unaware of
 * watchers, ticks, or chunks — persisted through {@link VolumeWorldStorage}.
 *
 * <p>Only keys that were written hold an entry: the dense backings and the sparse map
 * allocate lazily on first write, and sparse maps are dropped again once they empty.
 * An untouched section costs nothing. Reads of never-written keys return the key's
 * declared default.
 *
 * <p>Local indices are {@code localIndex(x, y, z)} of coordinates 0-15.
 */
public final class VolumeSectionData {

    /**
     * Packs coordinates as y-major, then z, then x, giving 0-4095; e.g. (3, 2, 1) gives (2 << 8) |
     * (1 << 4) | 3 = 531, and the & 15 maps -1 to 15.
     */
    public static int localIndex(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    // NBT section tag layout: one compound per dense width plus one compound for sparse keys.
    private static final String BYTE_TAG = "byte";
    private static final String SHORT_TAG = "short";
    private static final String INT_TAG = "int";
    private static final String BOOL_TAG = "bool";
    private static final String SPARSE_TAG = "sparse";
    /**
     * Each sparse entry is a compound holding the local index under "i" and the codec-encoded
     * value under "v".
     */
    private static final String SPARSE_INDEX_TAG = "i";
    private static final String SPARSE_VALUE_TAG = "v";

    /**
     * Dense-int keys go into exactly one of these three maps, chosen by the key's denseWidth; each
     * array has 4096 entries, one per localIndex.
     */
    private final Map<DataKey<?>, byte[]> byteArrays = new HashMap<>();
    private final Map<DataKey<?>, short[]> shortArrays = new HashMap<>();
    private final Map<DataKey<?>, int[]> intArrays = new HashMap<>();
    /**
     * 64 longs of 64 bits give one bit for each of the 4096 local indices.
     */
    private final Map<DataKey<?>, long[]> boolBitsets = new HashMap<>();
    private final Map<DataKey<?>, Int2ObjectOpenHashMap<Object>> sparseMaps = new HashMap<>();

    /** True if no key has a backing allocated. */
    public boolean isEmpty() {
        // Reflects allocation rather than values, so dense storage that has been reset to its
        // default still counts as non-empty.
        return byteArrays.isEmpty() && shortArrays.isEmpty() && intArrays.isEmpty()
                && boolBitsets.isEmpty() && sparseMaps.isEmpty();
    }

    /** The key's value at the local index, or its declared default if none was recorded. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataKey<T> key, int localIndex) {
        // Dense values come back boxed as Integer or Boolean, so T must match the key's kind.
        return switch (key.kind()) {
            case DENSE_INT -> (T) (Integer) getDenseInt(key, localIndex);
            case DENSE_BOOLEAN -> (T) (Boolean) getDenseBoolean(key, localIndex);
            case SPARSE -> getSparse(key, localIndex);
        };
    }

    /** Writes a value, lazily allocating the backing the key needs. */
    public <T> void set(DataKey<T> key, int localIndex, T value) {
        // The value is cast to the kind's type, so a null passed for a dense key fails when it is
        // unboxed.
        switch (key.kind()) {
            case DENSE_INT -> setDenseInt(key, localIndex, (Integer) value);
            case DENSE_BOOLEAN -> setDenseBoolean(key, localIndex, (Boolean) value);
            case SPARSE -> setSparse(key, localIndex, value);
        }
    }

    /** True if the index currently holds a value that differs from the declared default. */
    public <T> boolean contains(DataKey<T> key, int localIndex) {
        // For dense keys an index explicitly set to the default counts as absent; sparse keys
        // count only stored entries, and EMPTY_SPARSE avoids allocating a map just to answer
        // false.
        return switch (key.kind()) {
            case DENSE_INT -> getDenseInt(key, localIndex) != key.denseIntDefault();
            case DENSE_BOOLEAN -> getDenseBoolean(key, localIndex) != key.denseBooleanDefault();
            case SPARSE -> sparseMaps.getOrDefault(key, EMPTY_SPARSE).containsKey(localIndex);
        };
    }

    /** Resets the index to the key's default, dropping a sparse map once it empties. */
    public <T> void remove(DataKey<T> key, int localIndex) {
        set(key, localIndex, key.defaultValue());
        // The preceding set stores the default into the sparse map, so the entry is removed here
        // and the map is dropped when that leaves it empty.
        if (key.kind() == DataKey.Kind.SPARSE) {
            Int2ObjectOpenHashMap<Object> map = sparseMaps.get(key);
            if (map != null) {
                map.remove(localIndex);
                if (map.isEmpty()) {
                    sparseMaps.remove(key);
                }
            }
        }
    }

    /** Resets every key at the index to its default, dropping sparse maps that empty. */
    public boolean clear(int localIndex) {
        // Returns true only if at least one key actually changed at this index.
        boolean changed = false;
        for (Map.Entry<DataKey<?>, byte[]> entry : byteArrays.entrySet()) {
            // The default is narrowed the same way stored elements are, so a default of 200 is
            // compared as the byte -56 it was written as.
            byte fill = (byte) entry.getKey().denseIntDefault();
            if (entry.getValue()[localIndex] != fill) {
                entry.getValue()[localIndex] = fill;
                changed = true;
            }
        }
        for (Map.Entry<DataKey<?>, short[]> entry : shortArrays.entrySet()) {
            short fill = (short) entry.getKey().denseIntDefault();
            if (entry.getValue()[localIndex] != fill) {
                entry.getValue()[localIndex] = fill;
                changed = true;
            }
        }
        for (Map.Entry<DataKey<?>, int[]> entry : intArrays.entrySet()) {
            int fill = entry.getKey().denseIntDefault();
            if (entry.getValue()[localIndex] != fill) {
                entry.getValue()[localIndex] = fill;
                changed = true;
            }
        }
        // Booleans are compared bit-wise against the key's default and rewritten only when they
        // differ.
        for (Map.Entry<DataKey<?>, long[]> entry : boolBitsets.entrySet()) {
            if (getBit(entry.getValue(), localIndex) != entry.getKey().denseBooleanDefault()) {
                setBit(entry.getValue(), localIndex, entry.getKey().denseBooleanDefault());
                changed = true;
            }
        }
        // remove returns null when the index had no entry, so absent indices do not set changed.
        for (Int2ObjectOpenHashMap<Object> map : sparseMaps.values()) {
            if (map.remove(localIndex) != null) {
                changed = true;
            }
        }
        // Done after the loop, because removing maps while iterating over values() above would
        // break that iteration.
        sparseMaps.values().removeIf(Int2ObjectOpenHashMap::isEmpty);
        return changed;
    }

    // -- Dense-int backings: one array per key, sized to its declared width ------------

    private int getDenseInt(DataKey<?> key, int localIndex) {
        // Byte and short elements are read as unsigned, so a stored byte -56 reads back as 200 and
        // a short -1 as 65535.
        return switch (key.denseWidth()) {
            case BYTE -> {
                byte[] array = byteArrays.get(key);
                yield array == null ? key.denseIntDefault() : array[localIndex] & 0xFF;
            }
            case SHORT -> {
                short[] array = shortArrays.get(key);
                yield array == null ? key.denseIntDefault() : array[localIndex] & 0xFFFF;
            }
            case INT -> {
                int[] array = intArrays.get(key);
                yield array == null ? key.denseIntDefault() : array[localIndex];
            }
        };
    }

    /**
     * A new array is filled with the default first so that every other index still reads the
     * default; values are narrowed, so 300 written to a byte key reads back as 44.
     */
    private void setDenseInt(DataKey<?> key, int localIndex, int value) {
        switch (key.denseWidth()) {
            case BYTE -> byteArrays
                    .computeIfAbsent(key, k -> filled(new byte[4096], (byte) k.denseIntDefault()))
                    [localIndex] = (byte) value;
            case SHORT -> shortArrays
                    .computeIfAbsent(key, k -> filled(new short[4096], (short) k.denseIntDefault()))
                    [localIndex] = (short) value;
            case INT -> intArrays
                    .computeIfAbsent(key, k -> filled(new int[4096], k.denseIntDefault()))
                    [localIndex] = value;
        }
    }

    // -- Dense-boolean backing: a 64-long bitset, lazily allocated -----------------------

    private boolean getDenseBoolean(DataKey<?> key, int localIndex) {
        // With no bitset allocated, every index reads the key's default.
        long[] bits = boolBitsets.get(key);
        return bits == null ? key.denseBooleanDefault() : getBit(bits, localIndex);
    }

    /**
     * For a default of true the fresh bitset starts with all bits set, so unwritten indices still
     * read true.
     */
    private void setDenseBoolean(DataKey<?> key, int localIndex, boolean value) {
        long[] bits = boolBitsets.computeIfAbsent(key, k -> {
            long[] fresh = new long[64];
            if (k.denseBooleanDefault()) {
                Arrays.fill(fresh, -1L);
            }
            return fresh;
        });
        setBit(bits, localIndex, value);
    }

    // -- Sparse backing ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <T> T getSparse(DataKey<T> key, int localIndex) {
        // A missing map or a missing or null entry both yield the key's default.
        Int2ObjectOpenHashMap<Object> map = sparseMaps.get(key);
        if (map == null) {
            return key.defaultValue();
        }
        Object value = map.get(localIndex);
        return value == null ? key.defaultValue() : (T) value;
    }

    private <T> void setSparse(DataKey<T> key, int localIndex, T value) {
        sparseMaps.computeIfAbsent(key, k -> new Int2ObjectOpenHashMap<>()).put(localIndex, value);
    }

    /**
     * Index 531 reads word 531 >>> 6 = 8, bit 531 & 63 = 19.
     */
    private static boolean getBit(long[] bits, int index) {
        return (bits[index >>> 6] & (1L << (index & 63))) != 0L;
    }

    /**
     * Only the addressed bit changes; the other 63 bits in that word are kept.
     */
    private static void setBit(long[] bits, int index, boolean value) {
        int word = index >>> 6;
        long mask = 1L << (index & 63);
        if (value) {
            bits[word] |= mask;
        } else {
            bits[word] &= ~mask;
        }
    }

    private static byte[] filled(byte[] array, byte value) {
        Arrays.fill(array, value);
        return array;
    }

    private static short[] filled(short[] array, short value) {
        Arrays.fill(array, value);
        return array;
    }

    private static int[] filled(int[] array, int value) {
        Arrays.fill(array, value);
        return array;
    }

    /**
     * Shared by every instance and only ever queried, never written to.
     */
    private static final Int2ObjectOpenHashMap<Object> EMPTY_SPARSE = new Int2ObjectOpenHashMap<>();

    // -- NBT -----------------------------------------------------------------------------

    /** Serializes the section's non-empty backings. */
    public class_2487 write() {
        // Only groups with allocated storage are written, so an empty section yields an empty
        // compound.
        class_2487 root = new class_2487();
        writeDense(root, BYTE_TAG, byteArrays, (tag, key, array) -> tag.method_10566(key, new class_2479(array)));
        // Shorts are written as an int array with each value masked to 0-65535; read narrows them
        // back with toShortArray, so -1 survives as 65535 and returns to -1.
        writeDense(root, SHORT_TAG, shortArrays, (tag, key, array) -> {
            int[] widened = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                widened[i] = array[i] & 0xFFFF;
            }
            tag.method_10566(key, new class_2495(widened));
        });
        writeDense(root, INT_TAG, intArrays, (tag, key, array) -> tag.method_10566(key, new class_2495(array)));
        // The bitset's longs are stored as-is.
        writeDense(root, BOOL_TAG, boolBitsets, (tag, key, array) -> tag.method_10564(key, array));
        if (!sparseMaps.isEmpty()) {
            class_2487 sparseRoot = new class_2487();
            for (Map.Entry<DataKey<?>, Int2ObjectOpenHashMap<Object>> entry : sparseMaps.entrySet()) {
                // Sparse maps are keyed by the key id string, matching the lookup in read.
                sparseRoot.method_10566(entry.getKey().id().toString(), writeSparseMap(entry.getKey(), entry.getValue()));
            }
            root.method_10566(SPARSE_TAG, sparseRoot);
        }
        return root;
    }

    @SuppressWarnings("unchecked")
    private static <T> class_2499 writeSparseMap(DataKey<T> key, Int2ObjectOpenHashMap<Object> map) {
        // Entries whose value the codec cannot encode are logged and left out, so after a reload
        // those indices read the default.
        class_2499 list = new class_2499();
        for (Int2ObjectMap.Entry<Object> entry : map.int2ObjectEntrySet()) {
            DataResult<class_2520> encoded = key.sparseCodec()
                    .encodeStart(class_2509.field_11560, (T) entry.getValue());
            class_2520 encodedTag = encoded.result().orElse(null);
            if (encodedTag == null) {
                ChaosLib.LOGGER.warn("Failed to encode VolumeData sparse value for {} at index {}: {}",
                        key.id(), entry.getIntKey(),
                        encoded.error().map(e -> e.message()).orElse("?"));
                continue;
            }
            class_2487 entryTag = new class_2487();
            entryTag.method_10569(SPARSE_INDEX_TAG, entry.getIntKey());
            entryTag.method_10566(SPARSE_VALUE_TAG, encodedTag);
            list.add(entryTag);
        }
        return list;
    }

    /**
     * Restores a section from tag. Unknown keys are skipped with a warning; entries that
     * fail to decode are skipped and so read back as the default.
     */
    public static VolumeSectionData read(class_2487 tag) {
        // Each extractor returns null for a tag of the wrong type, and readDense then skips that
        // key.
        VolumeSectionData data = new VolumeSectionData();
        readDense(tag, BYTE_TAG, data.byteArrays, t -> t instanceof class_2479 b ? b.method_10521() : null,
                VolumeSectionData::identity);
        readDense(tag, SHORT_TAG, data.shortArrays, t -> t instanceof class_2495 i ? i.method_10588() : null,
                VolumeSectionData::toShortArray);
        readDense(tag, INT_TAG, data.intArrays, t -> t instanceof class_2495 i ? i.method_10588() : null,
                VolumeSectionData::identity);
        readDense(tag, BOOL_TAG, data.boolBitsets,
                t -> t instanceof class_2501 l ? l.method_10615() : null,
                VolumeSectionData::identity);
        if (tag.method_10573(SPARSE_TAG, 10)) {
            class_2487 sparseRoot = tag.method_10562(SPARSE_TAG);
            for (String idString : sparseRoot.method_10541()) {
                class_2960 id = class_2960.method_12829(idString);
                DataKey<?> key = id == null ? null : DataKeyRegistry.byId(id);
                // A sparse id is accepted only if it resolves to a registered key whose kind is
                // SPARSE.
                if (key == null || key.kind() != DataKey.Kind.SPARSE) {
                    ChaosLib.LOGGER.warn("Skipping unknown VolumeData sparse key '{}' while loading a section", idString);
                    continue;
                }
                // Each list element is decoded separately, so one bad entry does not lose the rest
                // of the key's map.
                data.sparseMaps.put(key, readSparseMap(key, sparseRoot.method_10554(idString, 10)));
            }
        }
        return data;
    }

    /**
     * Non-compound list elements are ignored; a decode failure is logged and leaves that index at
     * the default.
     */
    private static <T> Int2ObjectOpenHashMap<Object> readSparseMap(DataKey<T> key, class_2499 list) {
        Int2ObjectOpenHashMap<Object> map = new Int2ObjectOpenHashMap<>();
        DynamicOps<class_2520> ops = class_2509.field_11560;
        for (class_2520 entry : list) {
            if (entry instanceof class_2487 entryTag) {
                // The index is taken as stored, with no range check against 0-4095.
                int index = entryTag.method_10550(SPARSE_INDEX_TAG);
                DataResult<T> decoded = key.sparseCodec().parse(ops, entryTag.method_10580(SPARSE_VALUE_TAG));
                decoded.result().ifPresentOrElse(
                        value -> map.put(index, value),
                        () -> ChaosLib.LOGGER.warn("Failed to decode VolumeData sparse value for {} at index {}",
                                key.id(), index));
            }
        }
        return map;
    }

    private static byte[] identity(byte[] value) {
        return value;
    }

    /**
     * Narrowing undoes the widening done in write, e.g. 65535 becomes -1.
     */
    private static short[] toShortArray(int[] widened) {
        short[] result = new short[widened.length];
        for (int i = 0; i < widened.length; i++) {
            result[i] = (short) widened[i];
        }
        return result;
    }

    private static int[] identity(int[] value) {
        return value;
    }

    private static long[] identity(long[] value) {
        return value;
    }

    /**
     * Lets one writeDense handle byte, short, int and bitset storage, each with its own tag
     * conversion.
     */
    private interface DenseWriter<A> {
        void write(class_2487 tag, String key, A array);
    }

    /**
     * An empty map writes no group at all, and read treats a missing group as nothing stored.
     */
    private <A> void writeDense(class_2487 root, String tagName, Map<DataKey<?>, A> arrays, DenseWriter<A> writer) {
        if (arrays.isEmpty()) {
            return;
        }
        class_2487 group = new class_2487();
        for (Map.Entry<DataKey<?>, A> entry : arrays.entrySet()) {
            writer.write(group, entry.getKey().id().toString(), entry.getValue());
        }
        root.method_10566(tagName, group);
    }

    /**
     * Pulls the raw array out of a tag, or returns null when the tag has the wrong type.
     */
    private interface RawExtractor<R> {
        R extract(class_2520 tag);
    }

    /**
     * Turns the raw array into the stored form, which for shorts is a narrowing copy.
     */
    private interface RawConverter<R, A> {
        A convert(R raw);
    }

    /**
     * A missing group is a no-op; ids that do not parse or are not registered are logged and
     * skipped.
     */
    private static <A, R> void readDense(class_2487 root, String tagName, Map<DataKey<?>, A> target,
            RawExtractor<R> extractor, RawConverter<R, A> converter) {
        if (!root.method_10573(tagName, 10)) {
            return;
        }
        class_2487 group = root.method_10562(tagName);
        for (String idString : group.method_10541()) {
            class_2960 id = class_2960.method_12829(idString);
            DataKey<?> key = id == null ? null : DataKeyRegistry.byId(id);
            if (key == null) {
                ChaosLib.LOGGER.warn("Skipping unknown VolumeData dense key '{}' while loading a section", idString);
                continue;
            }
            // A wrong-typed tag yields null here, leaving that key unallocated so it reads its
            // default.
            R raw = extractor.extract(group.method_10580(idString));
            if (raw == null) {
                continue;
            }
            target.put(key, converter.convert(raw));
        }
    }
}
