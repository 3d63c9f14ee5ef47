/*
 * Stores per-position values for one section, choosing storage by each key's kind. Dense int keys
 * get a 4096-entry byte, short or int array picked by the key's dense width, dense booleans get a
 * 4096-bit long bitset, and sparse keys get an index-to-object map holding only set entries. Dense
 * storage is allocated lazily on the first set and prefilled with the key's default, so a key with
 * no array reads as its default everywhere. write and read turn the maps into an NBT compound with
 * one group per storage type, keyed by the key id string, and read resolves those ids through
 * DataKeyRegistry.
 */
package dev.fentanix.chaoslib.common.engine.volume;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.volume.DataKey;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * The data payload of one 16x16x16 section: plain arrays per dense key and a boxed map per sparse key.
 *
 * <p>This class holds no lock.
 */
public final class VolumeSectionData {

    /** Flat index of a position inside a section's 16x16x16 local space. */
    public static int localIndex(int x, int y, int z) {
        // y goes in bits 8-11, z in bits 4-7 and x in bits 0-3, each masked to its low four bits,
        // so the result is always 0..4095. For example, (x=1, y=2, z=3) gives 512 | 48 | 1 = 561.
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /**
     * setDenseInt puts each dense int key's array in the map that matches its dense width. A
     * missing entry means every index still holds that key's default.
     */
    private final Map<DataKey<?>, byte[]> byteArrays = new HashMap<>();
    private final Map<DataKey<?>, short[]> shortArrays = new HashMap<>();
    private final Map<DataKey<?>, int[]> intArrays = new HashMap<>();
    /**
     * 64 longs give exactly 4096 bits, one per local index.
     */
    private final Map<DataKey<?>, long[]> boolBitsets = new HashMap<>();
    /**
     * The maps hold only explicitly set entries; remove and clear drop a map once it becomes
     * empty.
     */
    private final Map<DataKey<?>, Int2ObjectOpenHashMap<Object>> sparseMaps = new HashMap<>();

    /**
     * True only when no key has any storage. clear never removes dense arrays, so an array reset
     * entirely to defaults still keeps this false.
     */
    public boolean isEmpty() {
        return byteArrays.isEmpty() && shortArrays.isEmpty() && intArrays.isEmpty()
                && boolBitsets.isEmpty() && sparseMaps.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataKey<T> key, int localIndex) {
        return switch (key.kind()) {
            // The primitive is boxed and cast to T unchecked, which relies on the key's kind
            // matching its type parameter.
            case DENSE_INT -> (T) (Integer) getDenseInt(key, localIndex);
            case DENSE_BOOLEAN -> (T) (Boolean) getDenseBoolean(key, localIndex);
            case SPARSE -> getSparse(key, localIndex);
        };
    }

    public <T> void set(DataKey<T> key, int localIndex, T value) {
        switch (key.kind()) {
            // The cast to Integer is unboxed into setDenseInt's int parameter, so a null value
            // throws a NullPointerException here.
            case DENSE_INT -> setDenseInt(key, localIndex, (Integer) value);
            case DENSE_BOOLEAN -> setDenseBoolean(key, localIndex, (Boolean) value);
            // A stored null still counts for contains, but getSparse reads it back as the key's
            // default.
            case SPARSE -> setSparse(key, localIndex, value);
        }
    }

    public <T> boolean contains(DataKey<T> key, int localIndex) {
        return switch (key.kind()) {
            // Dense contains means "differs from the default", so a value explicitly set equal to
            // the default reports false.
            case DENSE_INT -> getDenseInt(key, localIndex) != key.denseIntDefault();
            case DENSE_BOOLEAN -> getDenseBoolean(key, localIndex) != key.denseBooleanDefault();
            // Falls back to the shared empty map so no map is allocated; it is only queried, never
            // written.
            case SPARSE -> sparseMaps.getOrDefault(key, EMPTY_SPARSE).containsKey(localIndex);
        };
    }

    public <T> void remove(DataKey<T> key, int localIndex) {
        set(key, localIndex, key.defaultValue());
        // For sparse keys, set has just stored the default as a real entry, so it is deleted again
        // here and an emptied map is dropped, leaving no stored entry. For dense keys the default
        // write may allocate a whole array.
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

    /** Resets the position to every key's default, freeing sparse entries. Returns whether anything changed. */
    public boolean clear(int localIndex) {
        // Only keys that already have storage are visited; a key with no array already reads as
        // its default.
        boolean changed = false;
        for (Map.Entry<DataKey<?>, byte[]> entry : byteArrays.entrySet()) {
            // The default is truncated the same way setDenseInt fills the array, so comparing
            // stored bytes with this fill is consistent.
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
        for (Map.Entry<DataKey<?>, long[]> entry : boolBitsets.entrySet()) {
            if (getBit(entry.getValue(), localIndex) != entry.getKey().denseBooleanDefault()) {
                setBit(entry.getValue(), localIndex, entry.getKey().denseBooleanDefault());
                changed = true;
            }
        }
        for (Int2ObjectOpenHashMap<Object> map : sparseMaps.values()) {
            if (map.remove(localIndex) != null) {
                changed = true;
            }
        }
        // Removing an index can leave a map empty; dropping it keeps isEmpty accurate.
        sparseMaps.values().removeIf(Int2ObjectOpenHashMap::isEmpty);
        return changed;
    }

    //region dense storage

    private int getDenseInt(DataKey<?> key, int localIndex) {
        return switch (key.denseWidth()) {
            case BYTE -> {
                byte[] array = byteArrays.get(key);
                // The mask reads the byte as unsigned, so a stored (byte) 200, which is -56, reads
                // back as 200.
                yield array == null ? key.denseIntDefault() : array[localIndex] & 0xFF;
            }
            case SHORT -> {
                short[] array = shortArrays.get(key);
                // Shorts are read unsigned, giving 0..65535.
                yield array == null ? key.denseIntDefault() : array[localIndex] & 0xFFFF;
            }
            case INT -> {
                int[] array = intArrays.get(key);
                yield array == null ? key.denseIntDefault() : array[localIndex];
            }
        };
    }

    private void setDenseInt(DataKey<?> key, int localIndex, int value) {
        switch (key.denseWidth()) {
            // The array is created on first write, filled with the default, then indexed. Values
            // outside the width wrap: 300 stored in a byte becomes 44.
            case BYTE -> byteArrays.computeIfAbsent(key, k -> filled(new byte[4096], (byte) k.denseIntDefault()))[localIndex] = (byte) value;
            case SHORT -> shortArrays.computeIfAbsent(key, k -> filled(new short[4096], (short) k.denseIntDefault()))[localIndex] = (short) value;
            case INT -> intArrays.computeIfAbsent(key, k -> filled(new int[4096], k.denseIntDefault()))[localIndex] = value;
        }
    }

    private boolean getDenseBoolean(DataKey<?> key, int localIndex) {
        long[] bits = boolBitsets.get(key);
        return bits == null ? key.denseBooleanDefault() : getBit(bits, localIndex);
    }

    private void setDenseBoolean(DataKey<?> key, int localIndex, boolean value) {
        long[] bits = boolBitsets.computeIfAbsent(key, k -> {
            // 64 zeroed words give all-false; a true default sets every bit via -1L.
            long[] fresh = new long[64];
            if (k.denseBooleanDefault()) {
                Arrays.fill(fresh, -1L);
            }
            return fresh;
        });
        setBit(bits, localIndex, value);
    }

    private static boolean getBit(long[] bits, int index) {
        // index >>> 6 picks the word and the low six bits pick the bit; index 130 is word 2, bit
        // 2.
        return (bits[index >>> 6] & (1L << (index & 63))) != 0L;
    }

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

    //endregion

    //region sparse storage

    @SuppressWarnings("unchecked")
    private <T> T getSparse(DataKey<T> key, int localIndex) {
        Int2ObjectOpenHashMap<Object> map = sparseMaps.get(key);
        if (map == null) {
            return key.defaultValue();
        }
        Object value = map.get(localIndex);
        // A missing entry and a stored null both yield the key's default.
        return value == null ? key.defaultValue() : (T) value;
    }

    private <T> void setSparse(DataKey<T> key, int localIndex, T value) {
        sparseMaps.computeIfAbsent(key, k -> new Int2ObjectOpenHashMap<>()).put(localIndex, value);
    }

    /**
     * Shared by every instance, so it must stay empty and unmodified.
     */
    private static final Int2ObjectOpenHashMap<Object> EMPTY_SPARSE = new Int2ObjectOpenHashMap<>();

    //endregion

    //region serialization

    private static final String BYTE_TAG = "byte";
    private static final String SHORT_TAG = "short";
    private static final String INT_TAG = "int";
    private static final String BOOL_TAG = "bool";
    private static final String SPARSE_TAG = "sparse";
    private static final String SPARSE_INDEX_TAG = "i";
    private static final String SPARSE_VALUE_TAG = "v";

    public CompoundTag write() {
        CompoundTag root = new CompoundTag();
        // Each storage type gets its own group under root, and empty types are skipped by
        // writeDense.
        writeDense(root, BYTE_TAG, byteArrays, (group, key, array) -> group.m_128365_(key, new net.minecraft.nbt.ByteArrayTag(array)));
        writeDense(root, SHORT_TAG, shortArrays, (group, key, array) -> {
            // Shorts are widened as unsigned ints because they are saved as an IntArrayTag;
            // toShortArray narrows them back on read.
            int[] widened = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                widened[i] = array[i] & 0xFFFF;
            }
            group.m_128365_(key, new net.minecraft.nbt.IntArrayTag(widened));
        });
        writeDense(root, INT_TAG, intArrays, (group, key, array) -> group.m_128365_(key, new net.minecraft.nbt.IntArrayTag(array)));
        // read expects this entry back as a LongArrayTag.
        writeDense(root, BOOL_TAG, boolBitsets, (group, key, array) -> group.m_128388_(key, array));

        // The sparse group is written only when some sparse map exists, mirroring how writeDense
        // skips empty groups.
        if (!sparseMaps.isEmpty()) {
            CompoundTag sparseRoot = new CompoundTag();
            for (Map.Entry<DataKey<?>, Int2ObjectOpenHashMap<Object>> entry : sparseMaps.entrySet()) {
                // Each sparse key becomes a list of compounds, each holding an index under "i" and
                // an encoded value under "v".
                sparseRoot.m_128365_(entry.getKey().id().toString(), writeSparseMap(entry.getKey(), entry.getValue()));
            }
            root.m_128365_(SPARSE_TAG, sparseRoot);
        }
        return root;
    }

    private static <T> ListTag writeSparseMap(DataKey<T> key, Int2ObjectOpenHashMap<Object> map) {
        ListTag list = new ListTag();
        for (var entry : map.int2ObjectEntrySet()) {
            // Sparse values are only ever set through the typed path, so this cast is sound.
            DataResult<Tag> encoded = key.sparseCodec().encodeStart(NbtOps.f_128958_, (T) entry.getValue());
            // A value the codec cannot encode is logged and left out of the list, so it is missing
            // after the next load.
            Tag encodedTag = encoded.result().orElse(null);
            if (encodedTag == null) {
                ChaosLib.LOGGER.warn("Failed to encode VolumeData sparse value for {} at index {}: {}",
                        key.id(), entry.getIntKey(), encoded.error().map(e -> e.message()).orElse("?"));
                continue;
            }
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128405_(SPARSE_INDEX_TAG, entry.getIntKey());
            entryTag.m_128365_(SPARSE_VALUE_TAG, encodedTag);
            list.add(entryTag);
        }
        return list;
    }

    public static VolumeSectionData read(CompoundTag tag) {
        VolumeSectionData data = new VolumeSectionData();
        // Each extractor checks the tag type and returns null on a mismatch, which makes readDense
        // skip that entry.
        readDense(tag, BYTE_TAG, data.byteArrays, t -> t instanceof net.minecraft.nbt.ByteArrayTag a ? a.m_128227_() : null, VolumeSectionData::identity);
        readDense(tag, SHORT_TAG, data.shortArrays, t -> t instanceof net.minecraft.nbt.IntArrayTag a ? a.m_128648_() : null, VolumeSectionData::toShortArray);
        readDense(tag, INT_TAG, data.intArrays, t -> t instanceof net.minecraft.nbt.IntArrayTag a ? a.m_128648_() : null, VolumeSectionData::identity);
        readDense(tag, BOOL_TAG, data.boolBitsets, t -> t instanceof net.minecraft.nbt.LongArrayTag a ? a.m_128851_() : null, VolumeSectionData::identity);

        // 10 is the compound tag type id
        if (tag.m_128425_(SPARSE_TAG, 10)) {
            CompoundTag sparseRoot = tag.m_128469_(SPARSE_TAG);
            for (String idString : sparseRoot.m_128431_()) {
                ResourceLocation id = ResourceLocation.m_135820_(idString);
                DataKey<?> key = id == null ? null : DataKeyRegistry.byId(id);
                // Sparse entries are accepted only for keys of SPARSE kind, while readDense does
                // not check a dense key's kind.
                if (key == null || key.kind() != DataKey.Kind.SPARSE) {
                    ChaosLib.LOGGER.warn("Skipping unknown VolumeData sparse key '{}' while loading a section", idString);
                    continue;
                }
                // Reads the key's list as compound elements (type 10), matching what
                // writeSparseMap produced.
                data.sparseMaps.put(key, readSparseMap(key, sparseRoot.m_128437_(idString, 10)));
            }
        }
        return data;
    }

    private static <T> Int2ObjectOpenHashMap<Object> readSparseMap(DataKey<T> key, ListTag list) {
        Int2ObjectOpenHashMap<Object> map = new Int2ObjectOpenHashMap<>();
        DynamicOps<Tag> ops = NbtOps.f_128958_;
        for (Tag entry : list) {
            // Non-compound list entries are ignored.
            if (!(entry instanceof CompoundTag entryTag)) {
                continue;
            }
            int index = entryTag.m_128451_(SPARSE_INDEX_TAG);
            DataResult<T> decoded = key.sparseCodec().parse(ops, entryTag.m_128423_(SPARSE_VALUE_TAG));
            // Entries that fail to decode are logged and dropped, and the remaining entries are
            // still loaded.
            decoded.result().ifPresentOrElse(value -> map.put(index, value),
                    () -> ChaosLib.LOGGER.warn("Failed to decode VolumeData sparse value for {} at index {}", key.id(), index));
        }
        return map;
    }

    private static byte[] identity(byte[] value) {
        return value;
    }

    private static short[] toShortArray(int[] widened) {
        short[] result = new short[widened.length];
        for (int i = 0; i < widened.length; i++) {
            // Narrowing keeps the low 16 bits: 65535 becomes -1, which getDenseInt's mask turns
            // back into 65535.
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

    private interface DenseWriter<A> {
        void write(CompoundTag group, String key, A array);
    }

    /**
     * Returns early for an empty map so that no empty group is written.
     */
    private <A> void writeDense(CompoundTag root, String tagName, Map<DataKey<?>, A> arrays, DenseWriter<A> writer) {
        if (arrays.isEmpty()) {
            return;
        }
        CompoundTag group = new CompoundTag();
        for (Map.Entry<DataKey<?>, A> entry : arrays.entrySet()) {
            writer.write(group, entry.getKey().id().toString(), entry.getValue());
        }
        root.m_128365_(tagName, group);
    }

    private interface RawExtractor<R> {
        R extract(Tag tag);
    }

    /**
     * Turns the raw payload pulled from a tag into the array form held in memory, for example
     * widened ints back into shorts.
     */
    private interface RawConverter<R, A> {
        A convert(R raw);
    }

    /**
     * Does nothing unless the named group exists as a compound. Ids that do not parse or are not
     * registered are logged and skipped, and entries of the wrong tag type are skipped silently.
     */
    private static <A, R> void readDense(CompoundTag root, String tagName, Map<DataKey<?>, A> target,
                                         RawExtractor<R> extractor, RawConverter<R, A> converter) {
        if (!root.m_128425_(tagName, 10)) {
            return;
        }
        CompoundTag group = root.m_128469_(tagName);
        for (String idString : group.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(idString);
            DataKey<?> key = id == null ? null : DataKeyRegistry.byId(id);
            if (key == null) {
                ChaosLib.LOGGER.warn("Skipping unknown VolumeData dense key '{}' while loading a section", idString);
                continue;
            }
            R raw = extractor.extract(group.m_128423_(idString));
            if (raw == null) {
                continue;
            }
            target.put(key, converter.convert(raw));
        }
    }

    //endregion
}
