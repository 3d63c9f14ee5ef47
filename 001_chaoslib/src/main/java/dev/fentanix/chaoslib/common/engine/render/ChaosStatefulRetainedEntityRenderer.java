package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_1297;

/**
 * Entity-specific shared definition implementation. Subclasses adapt the entity into their
 * authored state and map that state to a render pose.
 */
@ClientOnly
public abstract class ChaosStatefulRetainedEntityRenderer<E extends class_1297, S>
        extends ChaosRetainedEntityRenderer<E, S> {

    /** Stable retained body owned by the renderer. */
    protected abstract ChaosRetainedModel model();

    /** Adapts the entity into authored frozen state. */
    protected abstract S state(E entity);

    /** Declarative pose for the authored state. */
    protected abstract ChaosRenderPose pose(S state);

    /** Whether the animation phase is offset by position. */
    protected boolean phaseByPosition() {
        return false;
    }

    /** Cutout material of the model texture by default. */
    protected ChaosMaterial material(ChaosRetainedModel model) {
        // Hook for passes(): the default pass uses whatever this returns.
        return ChaosMaterial.cutout(model.texture());
    }

    /** Adds a single always-on body pass by default. */
    protected void passes(ChaosRetainedDefinition.Builder<E, S> builder, ChaosRetainedModel model) {
        // Overriding replaces this body pass. An override that adds no pass makes build() throw.
        builder.pass(ChaosRenderPass.always("body", material(model)));
    }

    /**
     * Final: model() is read once, and that instance feeds both the builder defaults and passes().
     * This runs lazily from definition(), so everything model(), phaseByPosition() and passes()
     * rely on must be set before first use.
     */
    @Override
    protected final ChaosRetainedDefinition<E, S> define() {
        ChaosRetainedModel model = model();
        ChaosRetainedDefinition.Builder<E, S> builder = ChaosRetainedDefinition.<E, S>builder(model)
                .state(this::state)
                .pose(this::pose)
                .phaseByPosition(phaseByPosition());
        passes(builder, model);
        return builder.build();
    }
}
