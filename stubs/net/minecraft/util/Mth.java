// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.util;

/** Maths helpers. */
public final class Mth {
    private Mth() {
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Below the int range this gives Integer.MIN_VALUE, whereas the game's Mth.floor casts first
     * and then subtracts one, which wraps to Integer.MAX_VALUE.
     */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static double square(double value) {
        return value * value;
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Turns {@code from} toward {@code to} by at most {@code maxStep} degrees. */
    public static float approachDegrees(float from, float to, float maxStep) {
        float delta = wrapDegrees(to - from);
        return from + clamp(delta, -maxStep, maxStep);
    }
}
