/*
 * Fixes the renderer state to the entity's current pose and reuses that same object as the render
 * pose, leaving subclasses to supply the model and any overrides of the remaining hooks.
 */
package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.engine.entity.ChaosPosedRetainedEntity;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityPose;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.world.entity.Entity;

/** State/pose adaptor for entities whose renderer state is their ChaosRetainedEntityPose. */
@ClientOnly
public abstract class ChaosPosedRetainedEntityRenderer<E extends Entity & ChaosPosedRetainedEntity>
        extends ChaosStatefulRetainedEntityRenderer<E, ChaosRetainedEntityPose> {

    @Override
    protected final ChaosRetainedEntityPose state(E entity) {
        return entity.currentPose();
    }

    @Override
    protected final ChaosRenderPose pose(ChaosRetainedEntityPose state) {
        // Returning the state unchanged compiles only because ChaosRetainedEntityPose is a
        // ChaosRenderPose.
        return state;
    }
}
