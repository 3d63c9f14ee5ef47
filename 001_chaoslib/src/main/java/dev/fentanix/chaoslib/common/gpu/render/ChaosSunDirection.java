/*
 * Converts a sun angle in radians to a unit vector in the X-Y plane; zero points straight up (0,
 * 1, 0), and larger angles swing toward negative X.
 */
package dev.fentanix.chaoslib.common.gpu.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_243;

@ClientOnly
public final class ChaosSunDirection {
    private ChaosSunDirection() {
    }

    public static class_243 fromSunAngle(float sunAngle) {
        return new class_243(-Math.sin(sunAngle), Math.cos(sunAngle), 0.0D);
    }
}
