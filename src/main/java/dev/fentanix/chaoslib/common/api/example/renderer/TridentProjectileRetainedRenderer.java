/*
 * Renders the trident projectile example with a single constant pose. The state is always TRUE and
 * pose ignores its argument, so every entity gets FIXED. This matches the trident model, whose
 * animation() returns null.
 */
package dev.fentanix.chaoslib.common.api.example.renderer;

import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.example.model.TridentProjectileModelExample;
import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPose;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;
import dev.fentanix.chaoslib.common.engine.render.ChaosStatefulRetainedEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.SimpleChaosRenderPose;

/**
 * Example retained renderer for the trident projectile; always uses a single fixed, unanimated pose.
 */
public final class TridentProjectileRetainedRenderer
        extends ChaosStatefulRetainedEntityRenderer<TridentProjectileExample, Boolean> {

    /**
     * Both constructor arguments are null, so no animation clip is requested for the static
     * trident.
     */
    private static final ChaosRenderPose FIXED = new SimpleChaosRenderPose(
            null,
            null
    );

    @Override
    protected ChaosRetainedModel model() {
        return TridentProjectileModelExample.INSTANCE;
    }

    /**
     * A constant state makes all projectiles alike to the base renderer.
     */
    @Override
    protected Boolean state(TridentProjectileExample entity) {
        return Boolean.TRUE;
    }

    /**
     * The argument is unused, and FIXED is returned for any state.
     */
    @Override
    protected ChaosRenderPose pose(Boolean ignored) {
        return FIXED;
    }
}
