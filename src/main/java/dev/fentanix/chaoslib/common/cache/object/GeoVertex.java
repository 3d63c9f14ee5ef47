package dev.fentanix.chaoslib.common.cache.object;

/** One corner of a {@link GeoQuad}: a model-space position in block units and a texture coordinate in 0..1. */
public record GeoVertex(float x, float y, float z, float texU, float texV) {
}
