/*
 * Tracks which instance fields need re-uploading as an int bitmask keyed by each Field's ordinal;
 * the five fields fit well within 32 bits.
 */
package dev.fentanix.chaoslib.common.engine.render;

/** Marks which instance layout fields need to be uploaded again. */
public final class ChaosDirtyFields {
    private int bits;

    public void mark(ChaosInstanceLayout.Field field) {
        // E.g. TINT has ordinal 2, so marking it sets the bit with value 4.
        bits |= (1 << field.ordinal());
    }

    public void markAll(ChaosInstanceLayout layout) {
        for (ChaosInstanceLayout.Field field : layout.fields()) {
            mark(field);
        }
    }

    public boolean contains(ChaosInstanceLayout.Field field) {
        return (bits & (1 << field.ordinal())) != 0;
    }

    public boolean isEmpty() {
        return bits == 0;
    }

    public void clear() {
        bits = 0;
    }
}
