/*
 * Computes a face's brightness from its normal and two light directions: an ambient base plus
 * weighted, non-negative dot products, clamped to 0..1. For example, a normal pointing straight at
 * light0 and perpendicular to light1 gives 0.28 + 0.5 = 0.78.
 */
package dev.fentanix.chaoslib.common.gpu.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.world.phys.Vec3;

@ClientOnly
public final class GeoFaceLighting {
    public static final float AMBIENT = 0.28F;
    private static final float LIGHT0_WEIGHT = 0.5F;
    private static final float LIGHT1_WEIGHT = 0.22F;

    private GeoFaceLighting() {
    }

    public static float shade(Vec3 normal, Vec3 light0, Vec3 light1) {
        var unitNormal = normalizeOrZero(normal);
        var direct0 = (float) Math.max(0.0D, unitNormal.dot(normalizeOrZero(light0)));
        var direct1 = (float) Math.max(0.0D, unitNormal.dot(normalizeOrZero(light1)));
        return clamp(AMBIENT + LIGHT0_WEIGHT * direct0 + LIGHT1_WEIGHT * direct1);
    }

    private static Vec3 normalizeOrZero(Vec3 vector) {
        double lengthSquared = vector.lengthSqr();
        // Vectors with squared length below 1e-12 become zero, so a degenerate normal or light
        // adds nothing and leaves the result at AMBIENT.
        return lengthSquared < 1.0E-12D ? Vec3.ZERO : vector.scale(1.0D / Math.sqrt(lengthSquared));
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
