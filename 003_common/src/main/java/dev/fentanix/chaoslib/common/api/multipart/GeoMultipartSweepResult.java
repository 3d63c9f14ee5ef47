package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.phys.Vec3;

public record GeoMultipartSweepResult(double time, Vec3 normal) {
    /**
     * Backs off by padding; the floor at zero stops the result pointing against delta.
     */
    public Vec3 clip(Vec3 delta, double padding) {
        double clippedTime = Math.max(0.0, this.time - padding);
        return delta.m_82490_(clippedTime);
    }

    public Vec3 slide(Vec3 delta) {
        // Removes the part of the movement that points into the hit surface
        double into = delta.m_82526_(this.normal);
        // Moving away from or along the surface.
        if (into >= 0.0) {
            return delta;
        }
        return delta.m_82546_(this.normal.m_82490_(into));
    }
}
