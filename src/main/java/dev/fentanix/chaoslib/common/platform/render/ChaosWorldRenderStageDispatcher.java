/*
 * Holds one static list of stage listeners, shared by every loader hook; dispatch passes each
 * context to every listener in the order it was added.
 */
package dev.fentanix.chaoslib.common.platform.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each world render stage that the loader fires to every registered listener. */
public final class ChaosWorldRenderStageDispatcher {
    /**
     * Copy-on-write, so a listener added during a dispatch is not called in that pass and the loop
     * cannot fail on the change.
     */
    private static final List<ChaosWorldRenderStageListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ChaosWorldRenderStageDispatcher() {
    }

    public static void addListener(ChaosWorldRenderStageListener listener) {
        LISTENERS.add(listener);
    }

    public static void dispatch(ChaosWorldRenderContext context) {
        for (ChaosWorldRenderStageListener listener : LISTENERS) {
            listener.onStage(context);
        }
    }
}
