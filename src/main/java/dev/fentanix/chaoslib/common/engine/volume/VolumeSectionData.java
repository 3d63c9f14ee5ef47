/*
 * Stores per-voxel values for one 16x16x16 section of 4096 voxels, each addressed by a 0-4095
 * index from localIndex. Reads and writes dispatch on the key's kind. Dense integer keys go to a
 * byte, short or int array chosen by the key's width, dense booleans go to a 64-long bit-set, and
 * sparse keys go to an index-to-object map. A key's storage is allocated only on its first write,
 * so a missing layer means every voxel holds that key's default. write turns the layers into one
 * compound tag with a group per layer, and read rebuilds them by looking each key id up in
 * DataKeyRegistry.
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

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * The voxel payload of one 16x16x16 section: dense byte/short/int layers, a packed bit-set for booleans and a sparse map for
 * object values, keyed by the {@link dev.fentanix.chaoslib.common.api.volume.DataKey}s currently set.
 *
 * <p>Persisted through the per-dimension {@link VolumeWorldStorage}.
 */
public final class VolumeSectionData {
    /**
     * Group names inside the tag built by write; each group holds one entry per key id string, and
     * sparse list entries use the one-letter i/v names for voxel index and encoded value.
     */
    private static final String BYTE_TAG = "byte";
    private static final String SHORT_TAG = "short";
    private static final String INT_TAG = "int";
    private static final String BOOL_TAG = "bool";
    private static final String SPARSE_TAG = "sparse";
    private static final String SPARSE_INDEX_TAG = "i";
    private static final String SPARSE_VALUE_TAG = "v";

    /**
     * Dense integer layers are split by storage width so each array uses the narrowest element
     * type; get and set pick the map from the key's denseWidth.
     */
    private final Map<DataKey<?>, byte[]> byteArrays = new HashMap<>();
    private final Map<DataKey<?>, short[]> shortArrays = new HashMap<>();
    private final Map<DataKey<?>, int[]> intArrays = new HashMap<>();
    /**
     * Each bit-set is 64 longs, one bit per voxel (64 x 64 = 4096).
     */
    private final Map<DataKey<?>, long[]> boolBitsets = new HashMap<>();
    /**
     * Sparse maps hold only voxels that were explicitly set; a key whose map empties is dropped so
     * isEmpty can report true.
     */
    private final Map<DataKey<?>, Int2ObjectOpenHashMap<Object>> sparseMaps = new HashMap<>();

    /** The section-local voxel index of a block position: x in bits 0-3, z in 4-7, y in 8-11. */
    public static int localIndex(int x, int y, int z) {
        // Masking wraps world coordinates into the section, so negatives work: x=-1 becomes 15.
        // Example: x=3, y=2, z=1 gives (2<<8)|(1<<4)|3 = 531.
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /**
     * True only when no layer of any kind is allocated; dense arrays are never freed in this
     * class, so once a dense key is written the section stays non-empty even after its values
     * return to the default.
     */
    public boolean isEmpty() {
        return byteArrays.isEmpty() && shortArrays.isEmpty() && intArrays.isEmpty() && boolBitsets.isEmpty() && sparseMaps.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataKey<T> key, int localIndex) {
        // Dense ints come back boxed as Integer and dense booleans as Boolean, so the caller's T
        // must match the key's kind for the unchecked cast to hold.
        return switch (key.kind()) {
            case DENSE_INT -> (T) Integer.valueOf(getDenseInt(key, localIndex));
            case DENSE_BOOLEAN -> (T) Boolean.valueOf(getDenseBoolean(key, localIndex));
            case SPARSE -> getSparse(key, localIndex);
        };
    }

    public <T> void set(DataKey<T> key, int localIndex, T value) {
        switch (key.kind()) {
            // The cast unboxes the value, so a dense key must be given an Integer or Boolean
            // matching its kind.
            case DENSE_INT -> setDenseInt(key, localIndex, (Integer) value);
            case DENSE_BOOLEAN -> setDenseBoolean(key, localIndex, (Boolean) value);
            case SPARSE -> setSparse(key, localIndex, value);
        }
    }

    public <T> boolean contains(DataKey<T> key, int localIndex) {
        return switch (key.kind()) {
            // For dense layers, contains means the stored value differs from the key's default, so
            // a voxel explicitly set to the default reads as absent. For sparse keys it means an
            // entry exists, whatever its value. EMPTY_SPARSE answers false without allocating a
            // map.
            case DENSE_INT -> getDenseInt(key, localIndex) != key.denseIntDefault();
            case DENSE_BOOLEAN -> getDenseBoolean(key, localIndex) != key.denseBooleanDefault();
            case SPARSE -> sparseMaps.getOrDefault(key, EMPTY_SPARSE).containsKey(localIndex);
        };
    }

    public <T> void remove(DataKey<T> key, int localIndex) {
        set(key, localIndex, key.defaultValue());
        // Setting the default above leaves it stored as a sparse entry, so the entry is taken out
        // again here and the map dropped once empty, keeping contains false and letting isEmpty
        // return true.
        if (key.kind() == DataKey.Kind.SPARSE) {
            Int2ObjectOpenHashMap<Object> map = this.sparseMaps.get(key);
            if (map != null) {
                map.remove(localIndex);
                if (map.isEmpty()) this.sparseMaps.remove(key);
            }
        }
    }

    /** Resets every entry at {@code localIndex} back to its default across all layers. Returns whether anything changed. */
    public boolean clear(int localIndex) {
        // Walks every allocated layer, writing each key's default into this voxel and noting
        // whether any value differed; unallocated layers already read as the default and need no
        // work.
        boolean changed = false;

        for (Map.Entry<DataKey<?>, byte[]> entry : this.byteArrays.entrySet()) {
            byte fill = (byte) entry.getKey().denseIntDefault();
            if (entry.getValue()[localIndex] != fill) {
                entry.getValue()[localIndex] = fill;
                changed = true;
            }
        }

        for (Map.Entry<DataKey<?>, short[]> entry : this.shortArrays.entrySet()) {
            short fill = (short) entry.getKey().denseIntDefault();
            if (entry.getValue()[localIndex] != fill) {
                entry.getValue()[localIndex] = fill;
                changed = true;
            }
        }

        for (Map.Entry<DataKey<?>, int[]> entry : this.intArrays.entrySet()) {
            int fill = entry.getKey().denseIntDefault();
            if (entry.getValue()[localIndex] != fill) {
                entry.getValue()[localIndex] = fill;
                changed = true;
            }
        }

        for (Map.Entry<DataKey<?>, long[]> entry : this.boolBitsets.entrySet()) {
            // Bit-set keys compare against their boolean default, so a default of true sets the
            // bit rather than clearing it.
            if (getBit(entry.getValue(), localIndex) != entry.getKey().denseBooleanDefault()) {
                setBit(entry.getValue(), localIndex, entry.getKey().denseBooleanDefault());
                changed = true;
            }
        }

        for (Int2ObjectOpenHashMap<Object> map : this.sparseMaps.values()) {
            if (map.remove(localIndex) != null) changed = true;
        }

        // Emptied maps are removed after the loop instead of while iterating over the same
        // collection, so isEmpty can become true.
        this.sparseMaps.values().removeIf(Int2ObjectOpenHashMap::isEmpty);

        return changed;
    }

    // Dense arrays are allocated lazily on first write, so untouched layers cost nothing.
    private int getDenseInt(DataKey<?> key, int localIndex) {
        return switch (key.denseWidth()) {
            case BYTE -> {
                byte[] array = this.byteArrays.get(key);
                // Bytes are read unsigned, so stored values 0-255 round-trip: 200 is stored as
                // byte -56 and read back as 200. Shorts likewise cover 0-65535.
                yield array == null ? key.denseIntDefault() : array[localIndex] & 0xFF;
            }
            case SHORT -> {
                short[] array = this.shortArrays.get(key);
                yield array == null ? key.denseIntDefault() : array[localIndex] & 0xFFFF;
            }
            case INT -> {
                int[] array = this.intArrays.get(key);
                yield array == null ? key.denseIntDefault() : array[localIndex];
            }
        };
    }

    private void setDenseInt(DataKey<?> key, int localIndex, int value) {
        switch (key.denseWidth()) {
            // A new array has 4096 entries filled with the default, so voxels never written still
            // read as the default. The value is truncated to the width: 300 in a byte layer stores
            // 44.
            case BYTE -> this.byteArrays.computeIfAbsent(key, k -> filled(new byte[4096], (byte) k.denseIntDefault()))[localIndex] = (byte) value;
            case SHORT -> this.shortArrays.computeIfAbsent(key, k -> filled(new short[4096], (short) k.denseIntDefault()))[localIndex] = (short) value;
            case INT -> this.intArrays.computeIfAbsent(key, k -> filled(new int[4096], k.denseIntDefault()))[localIndex] = value;
        }
    }

    private boolean getDenseBoolean(DataKey<?> key, int localIndex) {
        long[] bits = this.boolBitsets.get(key);
        return bits == null ? key.denseBooleanDefault() : getBit(bits, localIndex);
    }

    private void setDenseBoolean(DataKey<?> key, int localIndex, boolean value) {
        long[] bits = this.boolBitsets.computeIfAbsent(key, k -> {
            // 64 longs give 4096 bits; a true default starts with every bit set.
            long[] fresh = new long[64];
            if (k.denseBooleanDefault()) Arrays.fill(fresh, -1L);
            return fresh;
        });
        setBit(bits, localIndex, value);
    }

    @SuppressWarnings("unchecked")
    private <T> T getSparse(DataKey<T> key, int localIndex) {
        Int2ObjectOpenHashMap<Object> map = this.sparseMaps.get(key);
        if (map == null) return key.defaultValue();
        Object value = map.get(localIndex);
        // A stored null cannot be told apart from a missing entry, and both yield the default.
        return value == null ? key.defaultValue() : (T) value;
    }

    private <T> void setSparse(DataKey<T> key, int localIndex, T value) {
        this.sparseMaps.computeIfAbsent(key, k -> new Int2ObjectOpenHashMap<>()).put(localIndex, value);
    }

    private static boolean getBit(long[] bits, int index) {
        // The word is index / 64 and the bit is index % 64: index 531 reads bit 19 of word 8.
        return (bits[index >>> 6] & (1L << (index & 63))) != 0L;
    }

    private static void setBit(long[] bits, int index, boolean value) {
        int word = index >>> 6;
        long mask = 1L << (index & 63);
        if (value) bits[word] |= mask;
        else bits[word] &= ~mask;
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
     * Shared empty map used only for lookups in contains; nothing is put into it.
     */
    private static final Int2ObjectOpenHashMap<Object> EMPTY_SPARSE = new Int2ObjectOpenHashMap<>();

    public CompoundTag write() {
        CompoundTag root = new CompoundTag();
        // Each layer map becomes one group under root, and a layer whose map is empty writes no
        // group at all.
        writeDense(root, BYTE_TAG, this.byteArrays, (tag, key, array) -> tag.put(key, new ByteArrayTag(array)));
        writeDense(root, SHORT_TAG, this.shortArrays, (tag, key, array) -> {
            // NBT has no short-array tag, so shorts are widened to unsigned ints (-1 becomes
            // 65535) and narrowed back by toShortArray on read.
            int[] widened = new int[array.length];
            for (int i = 0; i < array.length; i++) widened[i] = array[i] & 0xFFFF;
            tag.put(key, new IntArrayTag(widened));
        });
        writeDense(root, INT_TAG, this.intArrays, (tag, key, array) -> tag.put(key, new IntArrayTag(array)));
        writeDense(root, BOOL_TAG, this.boolBitsets, (tag, key, array) -> tag.putLongArray(key, array));

        // Sparse values go through each key's codec into a list of compounds, one per voxel, each
        // holding the index and the encoded value.
        if (!this.sparseMaps.isEmpty()) {
            CompoundTag sparseRoot = new CompoundTag();
            for (Map.Entry<DataKey<?>, Int2ObjectOpenHashMap<Object>> entry : this.sparseMaps.entrySet()) {
                sparseRoot.put(entry.getKey().id().toString(), writeSparseMap(entry.getKey(), entry.getValue()));
            }
            root.put(SPARSE_TAG, sparseRoot);
        }

        return root;
    }

    @SuppressWarnings("unchecked")
    private static <T> ListTag writeSparseMap(DataKey<T> key, Int2ObjectOpenHashMap<Object> map) {
        ListTag list = new ListTag();
        for (Int2ObjectMap.Entry<Object> entry : map.int2ObjectEntrySet()) {
            DataResult<Tag> encoded = key.sparseCodec().encodeStart(NbtOps.INSTANCE, (T) entry.getValue());
            Tag encodedTag = encoded.result().orElse(null);
            // A value its codec cannot encode is logged and left out, so that voxel reads as the
            // default after the next load.
            if (encodedTag == null) {
                ChaosLib.LOGGER.warn("Failed to encode VolumeData sparse value for {} at index {}: {}", key.id(), entry.getIntKey(), encoded.error().map(e -> e.message()).orElse("?"));
                continue;
            }
            CompoundTag entryTag = new CompoundTag();
            entryTag.putInt(SPARSE_INDEX_TAG, entry.getIntKey());
            entryTag.put(SPARSE_VALUE_TAG, encodedTag);
            list.add(entryTag);
        }
        return list;
    }

    public static VolumeSectionData read(CompoundTag tag) {
        VolumeSectionData data = new VolumeSectionData();

        // Each group must have the tag type that write produced; an entry of another type is
        // skipped without a warning, while an unparseable or unregistered id is logged.
        readDense(tag, BYTE_TAG, data.byteArrays, t -> t instanceof ByteArrayTag byteArrayTag ? byteArrayTag.getAsByteArray() : null, VolumeSectionData::identity);
        readDense(tag, SHORT_TAG, data.shortArrays, t -> t instanceof IntArrayTag intArrayTag ? intArrayTag.getAsIntArray() : null, VolumeSectionData::toShortArray);
        readDense(tag, INT_TAG, data.intArrays, t -> t instanceof IntArrayTag intArrayTag ? intArrayTag.getAsIntArray() : null, VolumeSectionData::identity);
        readDense(tag, BOOL_TAG, data.boolBitsets, t -> t instanceof LongArrayTag longArrayTag ? longArrayTag.getAsLongArray() : null, VolumeSectionData::identity);

        if (tag.contains(SPARSE_TAG, Tag.TAG_COMPOUND)) {
            CompoundTag sparseRoot = tag.getCompound(SPARSE_TAG);
            for (String idString : sparseRoot.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(idString);
                DataKey<?> key = id == null ? null : DataKeyRegistry.byId(id);
                // A sparse entry is accepted only for a registered key whose kind is SPARSE;
                // anything else is logged and skipped.
                if (key == null || key.kind() != DataKey.Kind.SPARSE) {
                    ChaosLib.LOGGER.warn("Skipping unknown VolumeData sparse key '{}' while loading a section", idString);
                    continue;
                }
                data.sparseMaps.put(key, readSparseMap(key, sparseRoot.getList(idString, Tag.TAG_COMPOUND)));
            }
        }

        return data;
    }

    private static <T> Int2ObjectOpenHashMap<Object> readSparseMap(DataKey<T> key, ListTag list) {
        Int2ObjectOpenHashMap<Object> map = new Int2ObjectOpenHashMap<>();
        DynamicOps<Tag> ops = NbtOps.INSTANCE;
        for (Tag entry : list) {
            // Non-compound list entries are ignored, a missing index reads as 0, and an
            // undecodable value is logged and dropped.
            if (!(entry instanceof CompoundTag entryTag)) continue;
            int index = entryTag.getInt(SPARSE_INDEX_TAG);
            DataResult<T> decoded = key.sparseCodec().parse(ops, entryTag.get(SPARSE_VALUE_TAG));
            decoded.result().ifPresentOrElse(value -> map.put(index, value), () -> ChaosLib.LOGGER.warn("Failed to decode VolumeData sparse value for {} at index {}", key.id(), index));
        }
        return map;
    }

    private static byte[] identity(byte[] value) {
        return value;
    }

    /**
     * Casting back to short keeps the low 16 bits, so the 65535 written for -1 becomes -1 again.
     */
    private static short[] toShortArray(int[] widened) {
        short[] result = new short[widened.length];
        for (int i = 0; i < widened.length; i++) result[i] = (short) widened[i];
        return result;
    }

    private static int[] identity(int[] value) {
        return value;
    }

    private static long[] identity(long[] value) {
        return value;
    }

    /**
     * These three small interfaces let writeDense and readDense share one loop across layers whose
     * array and tag types differ.
     */
    private interface DenseWriter<A> {
        void write(CompoundTag tag, String key, A array);
    }

    private interface RawExtractor<R> {
        R extract(Tag tag);
    }

    private interface RawConverter<R, A> {
        A convert(R raw);
    }

    private <A> void writeDense(CompoundTag root, String tagName, Map<DataKey<?>, A> arrays, DenseWriter<A> writer) {
        if (arrays.isEmpty()) return;
        CompoundTag group = new CompoundTag();
        for (Map.Entry<DataKey<?>, A> entry : arrays.entrySet()) {
            writer.write(group, entry.getKey().id().toString(), entry.getValue());
        }
        root.put(tagName, group);
    }

    /**
     * Extraction and conversion are separate steps so the short layer can reuse int-array
     * extraction and then narrow, while the other layers pass the array through unchanged.
     */
    private static <A, R> void readDense(CompoundTag root, String tagName, Map<DataKey<?>, A> target, RawExtractor<R> extractor, RawConverter<R, A> converter) {
        if (!root.contains(tagName, Tag.TAG_COMPOUND)) return;
        CompoundTag group = root.getCompound(tagName);
        for (String idString : group.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(idString);
            DataKey<?> key = id == null ? null : DataKeyRegistry.byId(id);
            if (key == null) {
                ChaosLib.LOGGER.warn("Skipping unknown VolumeData dense key '{}' while loading a section", idString);
                continue;
            }
            R raw = extractor.extract(group.get(idString));
            if (raw == null) continue;
            target.put(key, converter.convert(raw));
        }
    }
}
