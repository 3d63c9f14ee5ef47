// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: only the members ChaosLib calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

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

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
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

    /** Encodes with {@code primary}; decodes with it, or with {@code alternative} where it fails. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return primary.encodeStart(ops, input);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                DataResult<A> result = primary.parse(ops, input);
                return result.result().isPresent() ? result : alternative.parse(ops, input).map(value -> value);
            }
        };
    }

    /** A list of values of this codec; decoding fails on the first element that fails. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    if (result.result().isEmpty()) return result;
                    encoded.add(result.result().get());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                DataResult<Stream<T>> stream = ops.getStream(input);
                if (stream.result().isEmpty()) return DataResult.error(() -> stream.error().get().message());
                List<A> decoded = new ArrayList<>();
                for (T entry : stream.result().get().toList()) {
                    DataResult<A> result = element.parse(ops, entry);
                    // Decoding stops at the first failing element with a plain error;
                    // DataFixerUpper's list codec goes on and returns an error carrying the
                    // elements that did decode as a partial result.
                    if (result.result().isEmpty()) return DataResult.error(() -> result.error().get().message());
                    decoded.add(result.result().get());
                }
                return DataResult.success(decoded);
            }
        };
    }
}
