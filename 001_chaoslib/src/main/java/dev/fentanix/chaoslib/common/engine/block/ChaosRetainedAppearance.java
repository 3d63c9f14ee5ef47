package dev.fentanix.chaoslib.common.engine.block;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * The volume engine's art for a block.
 *
 * <p>A resource override at
 * {@code assets/<namespace>/volumes/<block_path>.json} takes the place of the
 * appearance the block's own class provides.
 *
 * <p>An override replaces the class appearance as a whole.
 * {@code animation} and {@code clip} must either both be present or both be
 * absent.
 *
 * <p>{@code bounding_radius} has no default; {@code tint} defaults to
 * {@link #NO_TINT}.
 */
public record ChaosRetainedAppearance(
        class_2960 model,
        class_2960 texture,
        @Nullable
        class_2960 animation,
        @Nullable
        String clip,
        float animationSpeed,
        float boundingRadius,
        int tint,
        boolean phaseByPosition,
        boolean animateInHand,
        boolean occludesNeighbors,
        boolean triggered
) {

    /**
     * -1 has every bit set, so it equals the parsed tints "FFFFFF" and "FFFFFFFF". An opaque white
     * override cannot be told apart from no tint.
     */
    public static final int NO_TINT = -1;

    /**
     * An animated part, phased by block position and animated in hand.
     */
    public static ChaosRetainedAppearance animated(class_2960 model, class_2960 texture,
                                                class_2960 animation, String clip, float boundingRadius) {
        return new ChaosRetainedAppearance(model, texture, animation, clip, 1.0f, boundingRadius,
                NO_TINT, true, true, false, false);
    }

    /**
     * A triggered state transition whose clip takes {@code durationSeconds}.
     */
    public static ChaosRetainedAppearance triggered(class_2960 model, class_2960 texture,
                                                    class_2960 animation, String clip,
                                                    float durationSeconds, float boundingRadius) {
        // The speed is the inverse of the duration, with the duration floored at 0.001 s. Example:
        // 2 s gives 0.5, while 0 or a negative duration gives 1000.
        return new ChaosRetainedAppearance(model, texture, animation, clip,
                1.0f / Math.max(0.001f, durationSeconds), boundingRadius, NO_TINT,
                false, false, false, true);
    }

    /**
     * A part that never moves.
     */
    public static ChaosRetainedAppearance fixedPose(class_2960 model, class_2960 texture, float boundingRadius) {
        // With no animation or clip the speed is 0.
        return new ChaosRetainedAppearance(model, texture, null, null, 0.0f, boundingRadius,
                NO_TINT, false, false, false, false);
    }

    /**
     * A fixed-pose part that occludes its neighbors.
     */
    public static ChaosRetainedAppearance solidCube(class_2960 model, class_2960 texture, float boundingRadius) {
        return new ChaosRetainedAppearance(model, texture, null, null, 0.0f, boundingRadius,
                NO_TINT, false, false, true, false);
    }

    @Override
    @Nullable
    public class_2960 animation() {
        return animation;
    }

    @Override
    @Nullable
    public String clip() {
        return clip;
    }

}
