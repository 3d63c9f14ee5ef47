/*
 * Computes a face brightness in the range 0 to 1 from a face normal and two light directions. Each
 * vector is normalized, each light's dot product with the normal is floored at zero, weighted 0.50
 * and 0.22, and added to a 0.28 ambient base before clamping. A face that points at both lights
 * scores 0.28 + 0.50 + 0.22 = 1.0.
 */
package dev.fentanix.chaoslib.common.gpu.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_243;

@ClientOnly
public final class GeoFaceLighting {
    public static final float AMBIENT = 0.28f;

    private static final float LIGHT0_WEIGHT = 0.50f;
    private static final float LIGHT1_WEIGHT = 0.22f;

    private GeoFaceLighting() {}

    public static float shade(class_243 faceNormal, class_243 light0Direction, class_243 light1Direction) {
        class_243 normal = normalizeOrZero(faceNormal);
        float dot0 = (float) Math.max(0.0D, normal.method_1026(normalizeOrZero(light0Direction)));
        float dot1 = (float) Math.max(0.0D, normal.method_1026(normalizeOrZero(light1Direction)));
        return clamp(AMBIENT + LIGHT0_WEIGHT * dot0 + LIGHT1_WEIGHT * dot1);
    }

    private static class_243 normalizeOrZero(class_243 value) {
        double lengthSq = value.method_1027();
        // Vectors shorter than 1e-6 become the zero vector instead of being divided by a near-zero
        // length. A degenerate normal therefore yields plain AMBIENT, and a degenerate light adds
        // nothing.
        if (lengthSq < 1.0E-12D) {
            return class_243.field_1353;
        }
        return value.method_1021(1.0D / Math.sqrt(lengthSq));
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
