package dev.fentanix.chaoslib.common.api.multipart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Collects an entity's parts when its part manager is built; parts are indexed in registration order.
 */
public final class GeoMultipartPartRegistrar {
    private final List<GeoEntityPart<?>> parts = new ArrayList<>();
    private final Function<String, GeoEntityPart<?>> boneParts;

    /** {@code boneParts} builds a part sized from the model's cubes of a bone. */
    public GeoMultipartPartRegistrar(Function<String, GeoEntityPart<?>> boneParts) {
        this.boneParts = boneParts;
    }

    /** Adds a part made of the model's cubes of {@code boneName}. */
    public void track(String boneName) {
        trackPart(boneParts.apply(boneName));
    }

    /**
     * Throws IllegalArgumentException if a part for the same bone name is already registered, so
     * each bone backs at most one part.
     */
    public void trackPart(GeoEntityPart<?> part) {
        for (GeoEntityPart<?> existing : parts) {
            if (existing.getTrackedBoneName().equals(part.getTrackedBoneName())) {
                throw new IllegalArgumentException("Bone " + part.getTrackedBoneName() + " is already tracked");
            }
        }
        // The index is set before the add, so it equals the position the part takes in the list
        // and in parts().
        part.setPartIndex(parts.size());
        parts.add(part);
    }

    public List<GeoEntityPart<?>> parts() {
        return Collections.unmodifiableList(parts);
    }
}
