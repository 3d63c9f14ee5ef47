package dev.fentanix.chaoslib.common.api.animation;

import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A controller whose handler picks the animation each evaluation. A newly picked animation starts at the evaluation's
 * tick and eases in from the previous one over the controller's transition ticks; picking the playing animation again
 * keeps it running. {@link #trigger} starts an animation from its beginning even if it is playing.
 */
public class AnimationController<T extends GeoAnimatable> extends AnimationPlaybackController<T> {
    private final AnimationStateHandler<T> handler;
    /**
     * Set by trigger() so the next process() moves the animation's start to that evaluation's
     * tick.
     */
    private boolean triggerPending;

    public AnimationController(T animatable, int transitionTicks, AnimationStateHandler<T> handler) {
        super(animatable, transitionTicks);
        this.handler = handler;
    }

    /** Higher priorities are applied over lower ones. */
    public AnimationController<T> priority(int priority) {
        this.priority = priority;
        return this;
    }

    public AnimationController<T> blendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        return this;
    }

    /** Plays {@code animation} from its start, whatever is playing; it starts at the next evaluation's tick. */
    public void trigger(RawAnimation animation) {
        // start() begins at the last evaluated tick and records the replaced animation for
        // blending; the flag then moves the start to the next evaluation.
        start(animation);
        triggerPending = true;
    }

    /** Switches to {@code animation} unless it is already playing. */
    public void setAnimation(@Nullable RawAnimation animation) {
        // Equal stage lists count as the same animation, so repeating a request keeps it running.
        // Null equals null, so clearing twice changes nothing.
        if (!Objects.equals(animation, getCurrentAnimation())) {
            start(animation);
        }
    }

    /** Runs the handler at the state's tick; a handler that returns {@link PlayState#STOP} stops the controller. */
    public void process(AnimationState<T> state) {
        // Advances the clock first, so a start() made by the handler below uses this evaluation's
        // tick.
        advanceTo(state.getAnimationTick());
        if (triggerPending) {
            // Runs before the handler, so a pending trigger starts at this tick even if the
            // handler then picks another animation.
            restartAt(state.getAnimationTick());
            triggerPending = false;
        }
        // Binds this controller before the handler runs, so setAndContinue reaches this
        // controller.
        state.withController(this);
        if (handler.handle(state) == PlayState.STOP) {
            stop();
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
