/*
 * Renders the multipart mob example through the posed base renderer. The only thing it overrides
 * is the model, which points at the multipart model singleton.
 */
package dev.fentanix.chaoslib.common.api.example.renderer;

import dev.fentanix.chaoslib.common.api.example.entity.MultipartMobExample;
import dev.fentanix.chaoslib.common.api.example.model.MultipartMobModelExample;
import dev.fentanix.chaoslib.common.engine.render.ChaosPosedRetainedEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

/**
 * Example retained entity renderer for the multipart mob example.
 */
public final class MultipartMobRetainedRenderer extends ChaosPosedRetainedEntityRenderer<MultipartMobExample> {

    /**
     * Returns the same multipart model instance every time.
     */
    @Override
    protected ChaosRetainedModel model() {
        return MultipartMobModelExample.INSTANCE;
    }
}
