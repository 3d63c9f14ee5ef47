package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_310;

/**
 * Runtime configuration for the ChaosEngine retained renderer.
 *
 * <p>Values with setters can be overridden at runtime.</p>
 */
@ClientOnly
public final class ChaosEngineConfig {

	private static final float DEFAULT_MAX_RENDER_DISTANCE_BLOCKS = 256.0F;
	private static final int MAX_SECTION_REFRESHES_PER_FRAME = 8;

	private static final double CLOCK_WRAP_SECONDS = 1_200D;
	private static final double MAX_FRAME_DELTA_SECONDS = 0.25D;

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
		// Floor of 16 blocks; for example, 8 is stored as 16.
		maxRenderDistanceBlocks = Math.max(16F, value);
	}

	public static int getMaxSectionRefreshesPerFrame() {
		return MAX_SECTION_REFRESHES_PER_FRAME;
	}

	/**
	 * Returns shared {@code u_time} seconds for ChaosEngine animation shaders.
	 *
	 * <p>Each rendered frame contributes its wall-clock delta, clamped to
	 * {@link #MAX_FRAME_DELTA_SECONDS}, so long hitches don't jump the
	 * animation. The clock doesn't advance while the game is paused, resets
	 * when no level is loaded, and wraps at {@link #CLOCK_WRAP_SECONDS} to keep
	 * float precision.</p>
	 */
	public static float currentAnimationSeconds() {
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1687 == null) {
			// Reset so the first frame after a level appears adds no delta.
			lastClockNanos = -1L;
			return 0F;
		}
		long now = System.nanoTime();
		// While paused, lastClockNanos still advances, so resuming does not add the paused time.
		if (lastClockNanos >= 0L && !minecraft.method_1493()) {
			double deltaSeconds = (now - lastClockNanos) / 1_000_000_000D;
			// A negative delta adds 0 and a 2 s hitch adds only 0.25 s.
			animationClockSeconds += Math.min(Math.max(deltaSeconds, 0D), MAX_FRAME_DELTA_SECONDS);
			// Wraps at 1200 s: 1199.9 + 0.25 gives 0.15.
			animationClockSeconds %= CLOCK_WRAP_SECONDS;
		}
		lastClockNanos = now;
		return (float) animationClockSeconds;
	}
}
