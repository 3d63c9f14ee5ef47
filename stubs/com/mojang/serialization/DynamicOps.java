// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: only the members ChaosLib's codecs use.
package com.mojang.serialization;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Reads and writes values of one serialized form {@code T} (NBT tags, for instance). */
public interface DynamicOps<T> {
    T createIntList(IntStream input);

    DataResult<IntStream> getIntStream(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);
}
