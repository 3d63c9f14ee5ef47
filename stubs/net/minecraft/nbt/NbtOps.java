// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the binary form is the real NBT one.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** The {@link DynamicOps} that reads and writes NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) return DataResult.success(Arrays.stream(array.getAsIntArray()));
        if (input instanceof ByteArrayTag array) {
            byte[] bytes = array.getAsByteArray();
            return DataResult.success(IntStream.range(0, bytes.length).map(i -> bytes[i]));
        }
        if (input instanceof LongArrayTag array) return DataResult.success(Arrays.stream(array.getAsLongArray()).mapToInt(l -> (int) l));
        if (input instanceof ListTag list && list.stream().allMatch(NumericTag.class::isInstance)) {
            return DataResult.success(list.stream().mapToInt(tag -> ((NumericTag) tag).getAsInt()));
        }
        return DataResult.error(() -> "Not an int list: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only a ListTag streams here, with its elements as they are; Minecraft's NbtOps also
        // streams byte, int and long array tags and unwraps wrapped compound entries.
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
    }
}
