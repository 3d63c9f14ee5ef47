package dev.fentanix.chaoslib.common.gpu.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.world.phys.Vec3;

/**
 * Direction towards the sun for a sun angle in radians.
 */
@ClientOnly
public final class ChaosSunDirection {
    private ChaosSunDirection() {}

    /**
     * The sun rotates in the XY plane: angle 0 gives (0, 1, 0) and pi/2 gives (-1, 0, 0).
     */
    public static Vec3 fromSunAngle(float sunAngleRadians) {
        return new Vec3(-Math.sin(sunAngleRadians), Math.cos(sunAngleRadians), 0.0D);
    }
}
