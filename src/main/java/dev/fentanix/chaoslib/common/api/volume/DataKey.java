package dev.fentanix.chaoslib.common.api.volume;

import com.mojang.serialization.Codec;

import dev.fentanix.chaoslib.common.engine.volume.DataKeyRegistry;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * A typed declaration of one piece of data stored per cell. Create keys through {@link #denseInt},
 * {@link #denseBoolean} or {@link #sparse}, which also register them with {@link DataKeyRegistry}
 * -- never construct one directly. Keys are equal when their ids are equal.
 */
public final class DataKey<T> {
    /** How the value is stored. */
    public enum Kind { DENSE_INT, DENSE_BOOLEAN, SPARSE }

    /** Storage width of a dense int channel, derived from its {@code maxValueInclusive} declaration. */
    public enum DenseWidth {
        BYTE(0xFF),
        SHORT(0xFFFF),
        INT(0x7FFFFFFF);

        private final int maxInclusive;

        DenseWidth(int maxInclusive) {
            this.maxInclusive = maxInclusive;
        }

        /** Smallest width that can represent every value in {@code [0, maxValueInclusive]}. */
        public static DenseWidth widthFor(int maxValueInclusive) {
            // Boundaries are inclusive: 255 gives BYTE, 256 and 65535 give SHORT, and 65536 gives
            // INT. INT's bound is Integer.MAX_VALUE, so every accepted maximum fits.
            if (maxValueInclusive <= BYTE.maxInclusive) return BYTE;
            if (maxValueInclusive <= SHORT.maxInclusive) return SHORT;
            return INT;
        }
    }

    private final ResourceLocation id;
    private final Kind kind;
    private final DenseWidth denseWidth; // DENSE_INT only
    private final int denseIntDefault; // DENSE_INT only
    private final boolean denseBooleanDefault; // DENSE_BOOLEAN only
    private final Codec<T> sparseCodec; // SPARSE only
    private final T sparseDefault; // SPARSE only

    /**
     * Private so that every instance goes through a factory and its registration. Fields belonging
     * to other kinds hold null, 0 or false.
     */
    private DataKey(ResourceLocation id, Kind kind, DenseWidth denseWidth, int denseIntDefault,
                    boolean denseBooleanDefault, Codec<T> sparseCodec, T sparseDefault) {
        this.id = id;
        this.kind = kind;
        this.denseWidth = denseWidth;
        this.denseIntDefault = denseIntDefault;
        this.denseBooleanDefault = denseBooleanDefault;
        this.sparseCodec = sparseCodec;
        this.sparseDefault = sparseDefault;
    }

    /**
     * Declares a dense integer channel over {@code [0, maxValueInclusive]}. The storage width
     * (byte/short/int) is derived from {@code maxValueInclusive}.
     *
     * @param maxValueInclusive largest value ever written; drives the storage width and must be {@code >= 0}
     * @param defaultValue      the key's default value; must lie in {@code [0, maxValueInclusive]}
     */
    public static DataKey<Integer> denseInt(ResourceLocation id, int maxValueInclusive, int defaultValue) {
        if (maxValueInclusive < 0) {
            throw new IllegalArgumentException("maxValueInclusive must be >= 0 for " + id);
        }
        // Runs after the maximum is known to be non-negative. For a maximum of 10, defaults 0
        // through 10 pass, while -1 or 11 throws.
        if (defaultValue < 0 || defaultValue > maxValueInclusive) {
            throw new IllegalArgumentException("defaultValue out of range for " + id);
        }
        DataKey<Integer> key = new DataKey<>(id, Kind.DENSE_INT, DenseWidth.widthFor(maxValueInclusive),
                defaultValue, false, null, null);
        // Registration happens only after both range checks pass, so a rejected declaration never
        // reaches the registry.
        DataKeyRegistry.register(key);
        return key;
    }

    /** Declares a dense boolean channel. */
    public static DataKey<Boolean> denseBoolean(ResourceLocation id, boolean defaultValue) {
        DataKey<Boolean> key = new DataKey<>(id, Kind.DENSE_BOOLEAN, null, 0, defaultValue, null, null);
        DataKeyRegistry.register(key);
        return key;
    }

    /** Declares a sparse value of any type, serialized with {@code codec}. */
    public static <T> DataKey<T> sparse(ResourceLocation id, Codec<T> codec, T defaultValue) {
        DataKey<T> key = new DataKey<>(id, Kind.SPARSE, null, 0, false, codec, defaultValue);
        DataKeyRegistry.register(key);
        return key;
    }

    public ResourceLocation id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Null for DENSE_BOOLEAN and SPARSE keys.
     */
    public DenseWidth denseWidth() {
        return denseWidth;
    }

    /** Default for a {@link Kind#DENSE_INT} key; only meaningful when {@link #kind()} is that kind. */
    public int denseIntDefault() {
        return denseIntDefault;
    }

    /** Default for a {@link Kind#DENSE_BOOLEAN} key; only meaningful when {@link #kind()} is that kind. */
    public boolean denseBooleanDefault() {
        return denseBooleanDefault;
    }

    /** Present only for a {@link Kind#SPARSE} key. */
    public Codec<T> sparseCodec() {
        return sparseCodec;
    }

    @SuppressWarnings("unchecked")
    public T defaultValue() {
        return switch (kind) {
            // The unchecked casts hold because each factory fixes T to match the kind: denseInt
            // yields DataKey<Integer> and denseBoolean yields DataKey<Boolean>.
            case DENSE_INT -> (T) Integer.valueOf(denseIntDefault);
            case DENSE_BOOLEAN -> (T) Boolean.valueOf(denseBooleanDefault);
            case SPARSE -> sparseDefault;
        };
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two keys with the same id but a different kind, width or
        // default are equal.
        return this == o || (o instanceof DataKey<?> other && id.equals(other.id));
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "DataKey[" + id + "]";
    }
}
