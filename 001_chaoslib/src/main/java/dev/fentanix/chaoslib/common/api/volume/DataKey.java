package dev.fentanix.chaoslib.common.api.volume;

import com.mojang.serialization.Codec;

import dev.fentanix.chaoslib.common.engine.volume.DataKeyRegistry;

import java.util.Objects;

import net.minecraft.class_2960;

/**
 * A typed key into the volume substrate's per-block side-car data.
 *
 * <p>Storage strategies, chosen at declaration:</p>
 * <ul>
 *   <li>{@linkplain #denseInt dense ints} — narrowed to the smallest width that holds the declared
 *       range (byte/short/int).</li>
 *   <li>{@linkplain #denseBoolean dense booleans}.</li>
 *   <li>{@linkplain #sparse sparse opaque} — for payloads serialized through a codec.</li>
 * </ul>
 */
public final class DataKey<T> {

    /** The storage width of a dense integer key, fixed by its declared range. */
    public enum DenseWidth {
        /** 0..255 — a byte store. */
        BYTE(Byte.toUnsignedInt((byte) -1)),
        /** 0..65535 — a short store. */
        SHORT(Short.toUnsignedInt((short) -1)),
        /** Anything else — a plain int store. */
        INT(Integer.MAX_VALUE);

        /**
         * Holds the largest unsigned value the store can hold: 255 for BYTE, 65535 for SHORT and
         * Integer.MAX_VALUE for INT.
         */
        private final int maxInclusive;

        DenseWidth(int maxInclusive) {
            this.maxInclusive = maxInclusive;
        }

        /**
         * Picks the smallest width that fits, checking in ascending order. For example, 255 gives
         * BYTE, 256 gives SHORT and 70000 gives INT.
         */
        public static DenseWidth widthFor(int maxValueInclusive) {
            if (maxValueInclusive <= BYTE.maxInclusive) {
                return BYTE;
            }
            if (maxValueInclusive <= SHORT.maxInclusive) {
                return SHORT;
            }
            return INT;
        }
    }

    /** The storage arm a key is declared on. Fixed at declaration. */
    public enum Kind {
        DENSE_INT,
        DENSE_BOOLEAN,
        SPARSE
    }

    /**
     * Only the fields of the key's own kind are meaningful. The others hold null, 0 or false, and
     * denseWidth is null for every kind except DENSE_INT.
     */
    private final class_2960 id;
    private final Kind kind;
    private final DenseWidth denseWidth;
    private final int denseIntDefault;
    private final boolean denseBooleanDefault;
    private final Codec<T> sparseCodec;
    private final T sparseDefault;

    private DataKey(
            class_2960 id,
            Kind kind,
            DenseWidth denseWidth,
            int denseIntDefault,
            boolean denseBooleanDefault,
            Codec<T> sparseCodec,
            T sparseDefault
    ) {
        this.id = id;
        this.kind = kind;
        this.denseWidth = denseWidth;
        this.denseIntDefault = denseIntDefault;
        this.denseBooleanDefault = denseBooleanDefault;
        this.sparseCodec = sparseCodec;
        this.sparseDefault = sparseDefault;
    }

    /**
     * A dense integer key ranging {@code 0..maxValueInclusive}, narrowed to byte/short/int by that
     * range. Reads of an absent block return {@code defaultValue}.
     */
    public static DataKey<Integer> denseInt(class_2960 id, int maxValueInclusive, int defaultValue) {
        // Dense ints are unsigned, so a negative maximum cannot describe any range.
        if (maxValueInclusive < 0) {
            throw new IllegalArgumentException("maxValueInclusive must be >= 0 for " + id);
        }

        // The default must fit the declared range, so that an absent block never reads a value the
        // store itself could not hold.
        if (defaultValue < 0 || defaultValue > maxValueInclusive) {
            throw new IllegalArgumentException("defaultValue out of range for " + id);
        }

        DataKey<Integer> key = new DataKey<>(
                id,
                Kind.DENSE_INT,
                DenseWidth.widthFor(maxValueInclusive),
                defaultValue,
                false,
                null,
                null
        );
        // Every factory registers the key it builds, so declaring a key and registering it happen
        // as one step.
        DataKeyRegistry.register(key);
        return key;
    }

    /** A dense boolean key; absence reads {@code defaultValue}. */
    public static DataKey<Boolean> denseBoolean(class_2960 id, boolean defaultValue) {
        DataKey<Boolean> key = new DataKey<>(
                id,
                Kind.DENSE_BOOLEAN,
                null,
                0,
                defaultValue,
                null,
                null
        );
        DataKeyRegistry.register(key);
        return key;
    }

    /** A sparse opaque key; serialized via {@code codec}. */
    public static <T> DataKey<T> sparse(class_2960 id, Codec<T> codec, T defaultValue) {
        DataKey<T> key = new DataKey<>(
                id,
                Kind.SPARSE,
                null,
                0,
                false,
                codec,
                defaultValue
        );
        DataKeyRegistry.register(key);
        return key;
    }

    public class_2960 id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public DenseWidth denseWidth() {
        return denseWidth;
    }

    public int denseIntDefault() {
        return denseIntDefault;
    }

    public boolean denseBooleanDefault() {
        return denseBooleanDefault;
    }

    public Codec<T> sparseCodec() {
        return sparseCodec;
    }

    public T defaultValue() {
        return switch (kind) {
            // These unchecked casts hold because only denseInt creates DENSE_INT keys, typed as
            // Integer, and only denseBoolean creates DENSE_BOOLEAN keys, typed as Boolean.
            case DENSE_INT -> (T) Integer.valueOf(denseIntDefault);
            case DENSE_BOOLEAN -> (T) Boolean.valueOf(denseBooleanDefault);
            case SPARSE -> sparseDefault;
        };
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only the id. Two keys with the same id compare equal even when
        // their kind, range or codec differ.
        return this == o || (o instanceof DataKey<?> other && id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "DataKey[" + id + "]";
    }
}
