package dev.fentanix.chaoslib.common.cache.object;

/** One face of a {@link GeoCube}: four vertices, counter-clockwise seen from outside, and the face normal. */
public record GeoQuad(GeoVertex[] vertices, float normalX, float normalY, float normalZ) {
}
