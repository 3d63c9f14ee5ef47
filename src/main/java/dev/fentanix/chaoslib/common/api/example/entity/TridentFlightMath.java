package dev.fentanix.chaoslib.common.api.example.entity;

/** Example-only animation math kept separate from entity movement and collision code. */
final class TridentFlightMath {
    private static final float ROLL_DEGREES_PER_TICK = 36.0F;

    private TridentFlightMath() {
    }

    static float rollDegrees(int tickCount, int inGroundTime, boolean inGround, float partialTick) {
        // In the ground the age stops advancing with partialTick, e.g. 40 - 15 = 25 ticks, or 900
        // degrees.
        float flightAge = inGround ? tickCount - inGroundTime : tickCount + partialTick;
        return flightAge * ROLL_DEGREES_PER_TICK;
    }
}
