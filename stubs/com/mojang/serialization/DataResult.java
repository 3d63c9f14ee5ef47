// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult: only the members ChaosLib calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of an encode or decode: a value, or an error message. */
public abstract class DataResult<R> {
    private DataResult() {
    }

    public static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    public abstract Optional<R> result();

    public abstract Optional<Error<R>> error();

    public abstract <T> DataResult<T> map(Function<? super R, ? extends T> function);

    private static final class Success<R> extends DataResult<R> {
        private final R value;

        private Success(R value) {
            this.value = value;
        }

        @Override
        public Optional<R> result() {
            return Optional.of(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value));
        }
    }

    public static final class Error<R> extends DataResult<R> {
        private final Supplier<String> message;

        private Error(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            // Keeps only the message; unlike DataFixerUpper, no partial result is carried or
            // mapped.
            return new Error<>(message);
        }
    }
}
