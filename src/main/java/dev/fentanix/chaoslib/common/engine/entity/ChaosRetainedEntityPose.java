package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPose;

/**
 * Render pose of a retained entity; its clip serves as the pose's animation.
 */
public interface ChaosRetainedEntityPose extends ChaosRenderPose {
    RawAnimation clip();

    /**
     * Implementers supply only clip(), and animation() always returns the same value.
     */
    @Override default RawAnimation animation() {
        return clip();
    }
}
