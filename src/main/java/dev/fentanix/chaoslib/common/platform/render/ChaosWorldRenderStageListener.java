package dev.fentanix.chaoslib.common.platform.render;

/** Receives each world render stage. */
@FunctionalInterface
public interface ChaosWorldRenderStageListener {
    /**
     * The camera and the pose stack in the context may be null.
     */
    void onStage(ChaosWorldRenderContext context);
}
