package dev.fentanix.chaoslib.common.api.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable, ordered list of animation stages, built with {@code RawAnimation.begin().thenPlay("a").thenLoop("b")}.
 * Stages play in order; a looping stage never ends, so stages after it are never reached. Equal stage lists are equal
 * animations, which is how controllers tell a new request from a repeated one.
 */
public final class RawAnimation {
    /**
     * Shared by every begin() call. No method changes it, because then() always returns a new
     * instance.
     */
    private static final RawAnimation EMPTY = new RawAnimation(List.of());

    private final List<Stage> stages;

    private RawAnimation(List<Stage> stages) {
        this.stages = stages;
    }

    public static RawAnimation begin() {
        // Always returns the same empty instance.
        return EMPTY;
    }

    public static RawAnimation fromStages(List<Stage> stages) {
        // The copy keeps later changes to the caller's list out of this animation. List.copyOf
        // throws NullPointerException on a null list or null element.
        return new RawAnimation(List.copyOf(stages));
    }

    /** Plays the animation once; the sequence moves on when it ends, or stops after the last stage. */
    public RawAnimation thenPlay(String animationName) {
        return then(animationName, PlaybackMode.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, PlaybackMode.LOOP);
    }

    /** Plays the animation once and holds its last frame. */
    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, PlaybackMode.HOLD_ON_LAST_FRAME);
    }

    private RawAnimation then(String animationName, PlaybackMode mode) {
        // Copies on every call, so each builder step returns a new animation and leaves this one
        // unchanged.
        List<Stage> next = new ArrayList<>(stages);
        next.add(new Stage(animationName, mode));
        return new RawAnimation(List.copyOf(next));
    }

    public List<Stage> getStages() {
        return stages;
    }

    public boolean isEmpty() {
        return stages.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the stages. Stage is a record, so two stages are equal when both name
        // and mode match.
        return o instanceof RawAnimation other && stages.equals(other.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    public enum PlaybackMode {
        LOOP,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME
    }

    public record Stage(String animationName, PlaybackMode playbackMode) {
    }
}
