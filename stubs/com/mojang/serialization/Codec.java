// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: only the members ChaosLib calls.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.stream.IntStream;

/** Encodes a value into any {@link DynamicOps} form and decodes it back. */
public interface Codec<A> {
    Codec<IntStream> INT_STREAM = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, IntStream input) {
            return DataResult.success(ops.createIntList(input));
        }

        @Override
        public <T> DataResult<IntStream> parse(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }
}
