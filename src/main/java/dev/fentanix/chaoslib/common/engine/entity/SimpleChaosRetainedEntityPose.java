package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.api.animation.RawAnimation;

/**
 * Retained entity pose for a single clip, with the clip's name and a transition length in ticks.
 */
public record SimpleChaosRetainedEntityPose(
        RawAnimation clip,
        String clipName,
        int transitionTicks
) implements ChaosRetainedEntityPose {
    /**
     * Defaults the transition to 0 ticks for a single clip with no blending length.
     */
    public SimpleChaosRetainedEntityPose(RawAnimation clip, String clipName) {
        this(clip, clipName, 0);
    }
}
