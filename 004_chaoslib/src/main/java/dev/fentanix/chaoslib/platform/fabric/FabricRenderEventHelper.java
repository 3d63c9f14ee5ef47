package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.platform.render.ChaosWorldRenderStageDispatcher;
import dev.fentanix.chaoslib.platform.render.ChaosWorldRenderStageListener;
import dev.fentanix.chaoslib.platform.services.RenderEventHelper;

public final class FabricRenderEventHelper implements RenderEventHelper {

    @Override
    public void registerWorldRenderStageListener(ChaosWorldRenderStageListener listener) {
        ChaosWorldRenderStageDispatcher.addListener(listener);
    }
}
