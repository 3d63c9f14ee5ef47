package dev.fentanix.chaoslib.common.cache.object;

import org.joml.Vector3fc;

/**
 * One baked cube of a {@link GeoBone}.
 *
 * @param quads    the faces in the order north, east, south, west, up, down; a face without UVs is null
 * @param pivot    the point the cube rotates about, in pixels (model space, x mirrored from the file)
 * @param rotation the cube rotation in radians, applied Z, Y, then X
 * @param size     the cube size in pixels
 */
public record GeoCube(GeoQuad[] quads, Vector3fc pivot, Vector3fc rotation, Vector3fc size) {
}
