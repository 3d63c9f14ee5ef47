/*
 * Describes the animation to play for one renderer state, defaulting to normal speed (1) and an
 * immediate switch with zero transition ticks.
 */
package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.api.animation.RawAnimation;

import org.jetbrains.annotations.Nullable;

/** Animation pose selected for one renderer state. */
public interface ChaosRenderPose {
    @Nullable RawAnimation animation();

    @Nullable String clipName();

    default float animationSpeed() {
        return 1f;
    }

    default int transitionTicks() {
        return 0;
    }
}
