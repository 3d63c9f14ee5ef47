/*
 * Renders the dragon example through the posed base renderer. It supplies only the model, and
 * everything else comes from ChaosPosedRetainedEntityRenderer.
 */
package dev.fentanix.chaoslib.common.api.example.renderer;

import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.model.DragonMobModelExample;
import dev.fentanix.chaoslib.common.engine.render.ChaosPosedRetainedEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

/**
 * Example retained entity renderer for the dragon mob example.
 */
public final class DragonMobRetainedRenderer extends ChaosPosedRetainedEntityRenderer<DragonMobExample> {

    /**
     * Returns the shared dragon model singleton on every call.
     */
    @Override
    protected ChaosRetainedModel model() {
        return DragonMobModelExample.INSTANCE;
    }
}
