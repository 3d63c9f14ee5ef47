package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.api.animation.RawAnimation;

import org.jetbrains.annotations.Nullable;

/** Basic pose; without a clip name the animation speed defaults to zero. */
public record SimpleChaosRenderPose(
        @Nullable RawAnimation animation,
        @Nullable String clipName,
        float animationSpeed
) implements ChaosRenderPose {
    public SimpleChaosRenderPose(@Nullable RawAnimation animation, @Nullable String clipName) {
        // A pose with a clip named "walk" gets speed 1, and a null clip gets 0. The canonical
        // constructor accepts any speed.
        this(animation, clipName, clipName == null ? 0f : 1f);
    }
}
