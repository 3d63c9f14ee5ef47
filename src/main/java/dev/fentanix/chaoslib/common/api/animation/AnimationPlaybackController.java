package dev.fentanix.chaoslib.common.api.animation;

import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;

import org.jetbrains.annotations.Nullable;

/**
 * The playback state that the animation runtime samples: the current animation and the tick it started at, the last
 * processed tick, the priority and blend mode of this layer, and the transition from the previous animation.
 */
public abstract class AnimationPlaybackController<T extends GeoAnimatable> {
    /** How a layer combines with the layers of lower priority. */
    public enum BlendMode {
        /** Adds this layer's offsets from the rest pose on top of the lower layers. */
        ADDITIVE,
        /** Replaces the bones it animates; layers of the same priority in this mode are averaged. */
        AVERAGE
    }

    protected final T animatable;
    protected final int transitionTicks;
    protected int priority;
    /**
     * Layers replace the bones they animate unless blendMode() changes this.
     */
    protected BlendMode blendMode = BlendMode.AVERAGE;
    @Nullable
    private RawAnimation currentAnimation;
    private double animationStartedTick;
    private double accumulatedAnimationTick;
    @Nullable
    private RawAnimation previousAnimation;
    private double previousElapsedTicks;

    protected AnimationPlaybackController(T animatable, int transitionTicks) {
        this.animatable = animatable;
        this.transitionTicks = transitionTicks;
    }

    public T getAnimatable() {
        return animatable;
    }

    public int getPriority() {
        return priority;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public int getTransitionTicks() {
        return transitionTicks;
    }

    /** The playing animation, or null when stopped. */
    @Nullable
    public RawAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    /** The tick the current animation started at; its transition runs from here for {@link #getTransitionTicks()}. */
    public double getAnimationStartedTick() {
        return animationStartedTick;
    }

    /** The tick of the last evaluation. */
    public double getAccumulatedAnimationTick() {
        return accumulatedAnimationTick;
    }

    /** The animation this one replaced, held at the moment it was replaced, or null to blend in from the rest pose. */
    @Nullable
    public RawAnimation getPreviousAnimation() {
        return previousAnimation;
    }

    /** How far into the previous animation, in ticks, it was when replaced. */
    public double getPreviousElapsedTicks() {
        return previousElapsedTicks;
    }

    /** Records the evaluation clock. */
    protected void advanceTo(double tick) {
        accumulatedAnimationTick = tick;
    }

    /** Starts {@code animation} now, blending in from what played before. */
    protected void start(@Nullable RawAnimation animation) {
        // When nothing was playing, previous becomes null and the new animation blends in from the
        // rest pose.
        previousAnimation = currentAnimation;
        // Example: started at tick 40 and last evaluated at 55.5, so the previous animation is
        // held 15.5 ticks in.
        previousElapsedTicks = accumulatedAnimationTick - animationStartedTick;
        currentAnimation = animation;
        // Uses the last evaluated tick, not a live clock, so a call between evaluations starts on
        // the previous evaluation's tick.
        animationStartedTick = accumulatedAnimationTick;
    }

    /** Moves the start of the current animation to {@code tick}. */
    protected void restartAt(double tick) {
        // Leaves the previous animation and its elapsed ticks as start() recorded them, so the
        // transition still blends from them.
        animationStartedTick = tick;
    }

    /** Stops the layer at once: it contributes nothing and the next animation blends in from the rest pose. */
    protected void stop() {
        // The start tick is kept. The previous animation is null after the next start(), so the
        // elapsed ticks it records are not used for blending.
        currentAnimation = null;
        previousAnimation = null;
    }
}
