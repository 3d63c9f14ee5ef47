package dev.fentanix.chaoslib.common.api.multipart;

/**
 * One box of a part in bone space: full sizes along its own x, y and z axes, the offset of its
 * center from the part's resolved pose (in blocks, in the pose's frame) and its rotation there.
 */
public record GeoMultipartLocalBox(
        float width,
        float height,
        float depth,
        float centerX,
        float centerY,
        float centerZ,
        float qx,
        float qy,
        float qz,
        float qw
) {
}
