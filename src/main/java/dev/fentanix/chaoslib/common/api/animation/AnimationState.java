package dev.fentanix.chaoslib.common.api.animation;

import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;

/**
 * The context of one evaluation of an animatable's controllers: its movement this frame and the animation clock. Each
 * controller binds itself into the state before calling its handler, so {@link #setAndContinue} sets that
 * controller's animation.
 */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float limbSwing;
    private final float limbSwingAmount;
    private final float partialTick;
    private final boolean isMoving;
    /**
     * Null until a controller binds itself. Calling setAndContinue before that throws
     * NullPointerException.
     */
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    /** A state for an animatable that does not walk. */
    public AnimationState(T animatable, float partialTick) {
        // Limb swing and swing amount are zero and the animatable counts as not moving.
        this(animatable, 0.0F, 0.0F, partialTick, false);
    }

    public T getAnimatable() {
        return animatable;
    }

    public float getLimbSwing() {
        return limbSwing;
    }

    public float getLimbSwingAmount() {
        return limbSwingAmount;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public boolean isMoving() {
        return isMoving;
    }

    /** The animation clock of this evaluation, in ticks. */
    public double getAnimationTick() {
        // Example: animatable tick 120 with partial tick 0.25 gives 120.25.
        return animatable.getTick() + partialTick;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    /**
     * Package-private, so only controllers in this package can bind themselves.
     */
    void withController(AnimationController<T> controller) {
        this.controller = controller;
    }

    /** Sets the bound controller's animation (restarting it only if it changed) and continues. */
    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
