/*
 * Holds an unmodifiable set of the per-instance fields a population renderer uses; STANDARD
 * carries all five, while of() builds custom sets that always keep TRANSFORM and VISIBILITY.
 */
package dev.fentanix.chaoslib.common.engine.render;

import java.util.EnumSet;
import java.util.Set;

/** Per-instance field set for population renderers. */
public final class ChaosInstanceLayout {
    public enum Field { TRANSFORM, LIGHT, TINT, ANIMATION, VISIBILITY }

    public static final ChaosInstanceLayout STANDARD = new ChaosInstanceLayout(EnumSet.allOf(Field.class));

    private final Set<Field> fields;

    private ChaosInstanceLayout(Set<Field> fields) {
        // Set.copyOf makes the set unmodifiable, so fields() can hand it out directly.
        this.fields = Set.copyOf(fields);
    }

    /** TRANSFORM and VISIBILITY are always included. */
    public static ChaosInstanceLayout of(Field first, Field... rest) {
        // Duplicates collapse in the EnumSet; e.g. of(TINT, TINT) yields {TRANSFORM, TINT,
        // VISIBILITY}.
        EnumSet<Field> fields = EnumSet.of(first, rest);
        fields.add(Field.TRANSFORM);
        fields.add(Field.VISIBILITY);
        return new ChaosInstanceLayout(fields);
    }

    public boolean contains(Field field) {
        return fields.contains(field);
    }

    public Set<Field> fields() {
        return fields;
    }
}
