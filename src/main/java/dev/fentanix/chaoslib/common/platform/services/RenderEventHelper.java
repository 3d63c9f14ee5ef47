package dev.fentanix.chaoslib.common.platform.services;

import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderStageListener;

/** Hooks into the loader's world rendering. */
public interface RenderEventHelper {
    /**
     * Client only; a dedicated server must not call it.
     */
    void registerWorldRenderStageListener(ChaosWorldRenderStageListener listener);
}
