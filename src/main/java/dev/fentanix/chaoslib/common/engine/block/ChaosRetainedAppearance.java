/*
 * Immutable description of how a retained block looks and animates: model, texture, an optional
 * animation clip, playback speed, bounding radius, tint and behaviour flags. Four factories build
 * the common configurations, each with no tint.
 */
package dev.fentanix.chaoslib.common.engine.block;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record ChaosRetainedAppearance(ResourceLocation model, ResourceLocation texture,
                                      @Nullable ResourceLocation animation, @Nullable String clip,
                                      float animationSpeed, float boundingRadius, int tint,
                                      boolean phaseByPosition, boolean animateInHand,
                                      boolean occludesNeighbors, boolean triggered) {
    /**
     * Tint value that means no tint is applied.
     */
    public static final int NO_TINT = -1;

    /**
     * Loops at speed 1, is phased by block position and animates in hand.
     */
    public static ChaosRetainedAppearance animated(ResourceLocation model, ResourceLocation texture,
                                                   ResourceLocation animation, String clip, float boundingRadius) {
        return new ChaosRetainedAppearance(model, texture, animation, clip, 1.0f, boundingRadius,
                NO_TINT, true, true, false, false);
    }

    /**
     * Speed is the reciprocal of the duration, so 0.5 s gives 2.0 per second. Durations below
     * 0.001 s, including zero or negative values, are clamped to 0.001 s, which gives a speed of
     * 1000.
     */
    public static ChaosRetainedAppearance triggered(ResourceLocation model, ResourceLocation texture,
                                                    ResourceLocation animation, String clip, float durationSeconds,
                                                    float boundingRadius) {
        return new ChaosRetainedAppearance(model, texture, animation, clip,
                1.0f / Math.max(1.0e-3f, durationSeconds), boundingRadius, NO_TINT,
                false, false, false, true);
    }

    /**
     * Has no animation or clip and a speed of 0.
     */
    public static ChaosRetainedAppearance fixedPose(ResourceLocation model, ResourceLocation texture,
                                                    float boundingRadius) {
        return new ChaosRetainedAppearance(model, texture, null, null, 0.0f, boundingRadius,
                NO_TINT, false, false, false, false);
    }

    /**
     * Same as fixedPose, except that occludesNeighbors is true.
     */
    public static ChaosRetainedAppearance solidCube(ResourceLocation model, ResourceLocation texture,
                                                    float boundingRadius) {
        return new ChaosRetainedAppearance(model, texture, null, null, 0.0f, boundingRadius,
                NO_TINT, false, false, true, false);
    }

    public @Nullable ResourceLocation animation() {
        return animation;
    }

    public @Nullable String clip() {
        return clip;
    }
}
