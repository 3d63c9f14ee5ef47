/*
 * Callback that writes part poses through the given writer for the owner on the current tick.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface GeoMultipartPoseProvider<T extends Entity & GeoMultipartEntity> {
    void writePoses(T owner, GeoMultipartPositionWriter<T> writer, long currentTick);
}
