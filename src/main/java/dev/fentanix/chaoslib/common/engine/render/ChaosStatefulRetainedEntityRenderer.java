package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.world.entity.Entity;

/** Entity renderer that builds its definition from a model, a state and a pose. */
@ClientOnly
public abstract class ChaosStatefulRetainedEntityRenderer<E extends Entity, S>
        extends ChaosRetainedEntityRenderer<E, S> {

    protected abstract ChaosRetainedModel model();

    /** Extracts the renderer state from the entity. */
    protected abstract S state(E entity);

    /** Selects the pose for a state. */
    protected abstract ChaosRenderPose pose(S state);

    protected boolean phaseByPosition() {
        return false;
    }

    /** Material of the default pass: cutout with the model's texture. */
    protected ChaosMaterial material(ChaosRetainedModel model) {
        return ChaosMaterial.cutout(model.texture());
    }

    /** Adds the render passes; by default a single "body" pass. */
    protected void passes(ChaosRetainedDefinition.Builder<E, S> builder, ChaosRetainedModel model) {
        // Overriding passes() without calling this drops the body pass. Overriding material()
        // changes only this pass.
        builder.pass(ChaosRenderPass.always("body", material(model)));
    }

    @Override
    protected final ChaosRetainedDefinition<E, S> define() {
        ChaosRetainedModel model = model();
        // State, pose and phaseByPosition are set before passes(), so overrides receive a
        // configured builder. build() runs last.
        ChaosRetainedDefinition.Builder<E, S> builder = ChaosRetainedDefinition.<E, S>builder(model)
                .state(this::state)
                .pose(this::pose)
                .phaseByPosition(phaseByPosition());
        passes(builder, model);
        return builder.build();
    }
}
