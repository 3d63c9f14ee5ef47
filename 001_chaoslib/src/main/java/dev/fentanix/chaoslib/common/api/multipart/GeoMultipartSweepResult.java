/*
 * Holds a sweep hit time and normal, and turns a movement vector into a clipped or slid one.
 */
package dev.fentanix.chaoslib.common.api.multipart;

import net.minecraft.class_243;

public record GeoMultipartSweepResult(double time, class_243 normal) {
    public class_243 clip(class_243 movement, double backoff) {
        // With time 0.8 and backoff 0.01 this gives 0.79; a time below the backoff gives 0.
        final double allowed = Math.max(0.0D, time - backoff);
        return movement.method_1021(allowed);
    }

    public class_243 slide(class_243 movement) {
        final double into = movement.method_1026(normal);
        if (into >= 0.0D) {
            return movement;
        }

        final class_243 normalComponent = normal.method_1021(into);
        return movement.method_1020(normalComponent);
    }
}
