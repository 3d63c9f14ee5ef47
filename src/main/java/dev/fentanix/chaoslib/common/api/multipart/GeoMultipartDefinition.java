/*
 * Validated, immutable description of a multipart layout: an id, a non-negative revision and
 * per-bone part entries, each with sizes, offsets, four q values and optional local boxes.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record GeoMultipartDefinition(ResourceLocation id, int revision, List<Part> parts) {
    public GeoMultipartDefinition {
        if (id == null) {
            throw new IllegalArgumentException("Multipart definition id cannot be null");
        }

        // A revision of 0 is accepted and -1 is rejected.
        if (revision < 0) {
            throw new IllegalArgumentException("Multipart definition revision cannot be negative");
        }

        // List.copyOf takes a snapshot and throws on a null list or null entries.
        parts = List.copyOf(parts);
    }

    public record Part(
            String boneName,
            float width,
            float height,
            float depth,
            float offsetX,
            float offsetY,
            float offsetZ,
            float qx,
            float qy,
            float qz,
            float qw,
            List<GeoMultipartLocalBox> boxes
    ) {
        public Part {
            if (boneName == null || boneName.isBlank()) {
                throw new IllegalArgumentException("Multipart bone name cannot be blank");
            }
            boxes = List.copyOf(boxes);
        }

        /**
         * True once any local box is given; an empty box list means the part is not composite.
         */
        public boolean composite() {
            return !boxes.isEmpty();
        }
    }
}
