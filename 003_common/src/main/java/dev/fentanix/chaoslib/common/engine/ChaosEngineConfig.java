/*
 * Holds the engine's static settings and an animation clock. The clock sums real elapsed time per
 * call, clamped per step and wrapped, so animation time stays small and does not jump after a
 * stall.
 */
package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.Minecraft;

@ClientOnly
public final class ChaosEngineConfig {
    private static final float DEFAULT_MAX_RENDER_DISTANCE_BLOCKS = 256.0F;
    private static final int MAX_SECTION_REFRESHES_PER_FRAME = 8;
    private static final double CLOCK_WRAP_SECONDS = 1200.0;
    private static final double MAX_FRAME_DELTA_SECONDS = 0.25;

    private static boolean enabled = true;
    private static float maxRenderDistanceBlocks = DEFAULT_MAX_RENDER_DISTANCE_BLOCKS;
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

    public static float getMaxRenderDistanceBlocks() {
        return maxRenderDistanceBlocks;
    }

    public static void setMaxRenderDistanceBlocks(float value) {
        // Values below 16 are raised to 16, e.g. 8 becomes 16.0.
        maxRenderDistanceBlocks = Math.max(16.0F, value);
    }

    public static int getMaxSectionRefreshesPerFrame() {
        return MAX_SECTION_REFRESHES_PER_FRAME;
    }

    /**
     * Each call adds the time since the previous call. With no f_91073_ it returns 0 and forgets
     * the timestamp, so the next call only records time; while m_91104_() is true no time is added
     * but the timestamp still moves. A step is clamped to 0..0.25 s, so a 2 s stall adds 0.25, and
     * the total wraps at 1200 s, e.g. 1199.9 + 0.2 gives 0.1.
     */
    public static float currentAnimationSeconds() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            lastClockNanos = -1L;
            return 0.0F;
        }

        long now = System.nanoTime();
        if (lastClockNanos >= 0L && !minecraft.m_91104_()) {
            double deltaSeconds = (now - lastClockNanos) / 1_000_000_000.0;
            animationClockSeconds += Math.min(Math.max(deltaSeconds, 0.0), MAX_FRAME_DELTA_SECONDS);
            animationClockSeconds %= CLOCK_WRAP_SECONDS;
        }
        lastClockNanos = now;
        return (float) animationClockSeconds;
    }
}
