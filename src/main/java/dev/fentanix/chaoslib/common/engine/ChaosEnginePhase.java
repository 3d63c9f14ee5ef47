/*
 * Maps integer block coordinates to a pseudo-random value in [0, 1) that depends only on the
 * position.
 */
package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

@ClientOnly
public final class ChaosEnginePhase {
    private ChaosEnginePhase() {
    }

    public static float forPosition(int x, int y, int z) {
        int hash = x * 0x9E3779B1;
        hash ^= y * 0x85EBCA77;
        hash ^= z * 0xC2B2AE3D;
        hash ^= hash >>> 15;
        hash *= 0x2545F491;
        hash ^= hash >>> 13;
        // The top 24 bits are divided by 2^24, giving at most 16777215 / 16777216.
        return (hash >>> 8) / 16_777_216.0F;
    }
}
