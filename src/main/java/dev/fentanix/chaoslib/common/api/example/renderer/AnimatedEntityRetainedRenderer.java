/*
 * Renders the animated entity example by reducing each entity to a Boolean state and mapping that
 * state to one of two looping poses. The base renderer calls state for an entity and then pose
 * with the result. Both poses are built once and shared by all entities.
 */
package dev.fentanix.chaoslib.common.api.example.renderer;

import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.api.example.entity.AnimatedEntityExample;
import dev.fentanix.chaoslib.common.api.example.model.AnimatedEntityModelExample;
import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPose;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;
import dev.fentanix.chaoslib.common.engine.render.ChaosStatefulRetainedEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.SimpleChaosRenderPose;

/**
 * Example retained entity renderer that picks a looping pose from the entity's active state.
 */
public final class AnimatedEntityRetainedRenderer
        extends ChaosStatefulRetainedEntityRenderer<AnimatedEntityExample, Boolean> {

    /**
     * Both poses are created when the class loads, so pose() never allocates a new pose.
     */
    private static final ChaosRenderPose ACTIVE = pose("animation.example_animated_entity.active");
    private static final ChaosRenderPose IDLE = pose("animation.example_animated_entity.idle");

    /**
     * The loop name is used both for the single looping clip and as the pose's second argument, so
     * the two always match.
     */
    private static ChaosRenderPose pose(String loop) {
        return new SimpleChaosRenderPose(
                RawAnimation.begin().thenLoop(loop),
                loop
        );
    }

    @Override
    protected ChaosRetainedModel model() {
        return AnimatedEntityModelExample.INSTANCE;
    }

    /**
     * The value is autoboxed from isActive. Only two distinct states, true and false, can occur.
     */
    @Override
    protected Boolean state(AnimatedEntityExample entity) {
        return entity.isActive();
    }

    /**
     * A true state selects ACTIVE and false selects IDLE. For example, an entity whose isActive()
     * is false renders the idle loop.
     */
    @Override
    protected ChaosRenderPose pose(Boolean active) {
        return active ? ACTIVE : IDLE;
    }

    @Override
    protected boolean phaseByPosition() {
        // Offset the animation phase by entity position
        return true;
    }
}
