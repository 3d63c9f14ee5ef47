/*
 * Turns a sweep's hit time and surface normal into an adjusted movement.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.world.phys.Vec3;

/**
 * Result from a swept collision query.
 */
public record GeoMultipartSweepResult(double time, Vec3 normal) {
    public Vec3 clip(Vec3 movement, double skin) {
        // Backing off by skin leaves a gap: time 0.6 and skin 0.01 scale movement by 0.59, never
        // below zero.
        double allowed = Math.max(0.0, time - skin);
        return movement.scale(allowed);
    }

    public Vec3 slide(Vec3 movement) {
        double into = movement.dot(normal);
        // Only motion heading into the surface is trimmed; for a unit normal, the subtraction
        // removes the part along it.
        if (into >= 0.0) {
            return movement;
        }
        return movement.subtract(normal.scale(into));
    }
}
