package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.Minecraft;

@ClientOnly
public final class ChaosEngineConfig {
    private static final float DEFAULT_MAX_RENDER_DISTANCE_BLOCKS = 256.0F;
    private static final int MAX_SECTION_REFRESHES_PER_FRAME = 8;
    private static final double CLOCK_WRAP_SECONDS = 1_200.0;
    private static final double MAX_FRAME_DELTA_SECONDS = 0.25;

    private static boolean enabled = true;
    private static float maxRenderDistanceBlocks = DEFAULT_MAX_RENDER_DISTANCE_BLOCKS;
    /**
     * -1 means no reference time yet, so the next call records one without advancing.
     */
    private static long lastClockNanos = -1L;
    private static double animationClockSeconds;

    private ChaosEngineConfig() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Maximum render distance in blocks; never below 16. */
    public static float getMaxRenderDistanceBlocks() {
        return maxRenderDistanceBlocks;
    }

    public static void setMaxRenderDistanceBlocks(float value) {
        // Clamps to a floor of 16. For example, 8 becomes 16 and 300 stays 300.
        maxRenderDistanceBlocks = Math.max(16.0F, value);
    }

    /** Maximum number of dirty 16^3 sections processed in one world frame. */
    public static int getMaxSectionRefreshesPerFrame() {
        return MAX_SECTION_REFRESHES_PER_FRAME;
    }

    /**
     * Returns the animation clock in seconds. It advances by the real time between calls (each
     * step capped at 0.25 s), stands still while the client is paused, wraps every 1200 seconds
     * and resets its frame reference while no level is loaded.
     */
    public static float currentAnimationSeconds() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            lastClockNanos = -1L;
            return 0.0F;
        }

        long now = System.nanoTime();
        // The first call after a reset or while paused only records the time. Paused time is
        // therefore not counted on resume.
        if (lastClockNanos >= 0L && !minecraft.isPaused()) {
            double deltaSeconds = (now - lastClockNanos) / 1_000_000_000.0;
            // Negative deltas count as 0. Long gaps are capped, so a 2 s stall advances the clock
            // by only 0.25 s.
            animationClockSeconds += Math.min(
                    Math.max(deltaSeconds, 0.0),
                    MAX_FRAME_DELTA_SECONDS
            );
            // Wrapping keeps the value small enough for float precision. For example, 1199.9 +
            // 0.25 becomes 0.15.
            animationClockSeconds %= CLOCK_WRAP_SECONDS;
        }
        lastClockNanos = now;
        return (float) animationClockSeconds;
    }
}
