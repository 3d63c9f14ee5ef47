/*
 * Turns a face's outward normal and two light directions into one brightness value: all three
 * vectors are normalized, each light adds a weighted diffuse term floored at zero, AMBIENT is
 * added, and the total is clamped to [0, 1].
 */
package dev.fentanix.chaoslib.common.gpu.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.world.phys.Vec3;

/**
 * Two-light Lambert shading with an ambient term, clamped to [0, 1].
 */
@ClientOnly
public final class GeoFaceLighting {
    /**
     * AMBIENT plus both light weights sums to 1.0, so a face lit head-on by both lights reaches
     * exactly the top of the clamp range.
     */
    public static final float AMBIENT = 0.28F;
    private static final float LIGHT0_WEIGHT = 0.50F;
    private static final float LIGHT1_WEIGHT = 0.22F;

    private GeoFaceLighting() {}

    public static float shade(Vec3 outwardNormal, Vec3 light0, Vec3 light1) {
        Vec3 normal = normalizeOrZero(outwardNormal);
        float diffuse0 = (float) Math.max(0.0D, normal.m_82526_(normalizeOrZero(light0)));
        float diffuse1 = (float) Math.max(0.0D, normal.m_82526_(normalizeOrZero(light1)));
        return clamp(AMBIENT + LIGHT0_WEIGHT * diffuse0 + LIGHT1_WEIGHT * diffuse1);
    }

    private static Vec3 normalizeOrZero(Vec3 vector) {
        double lengthSquared = vector.m_82556_();
        if (lengthSquared < 1.0E-12D) return Vec3.f_82478_;
        return vector.m_82490_(1.0D / Math.sqrt(lengthSquared));
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
