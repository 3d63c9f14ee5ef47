package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.class_1297;

/**
 * Per-bone pose hook that writes part poses for an entity.
 */
@FunctionalInterface
public interface GeoMultipartPoseProvider<T extends class_1297 & GeoMultipartEntity> {
    /**
     * Called once per tick value; poses are written through the writer, not returned.
     */
    void writePoses(T entity, GeoMultipartPositionWriter<T> writer, long tick);
}
