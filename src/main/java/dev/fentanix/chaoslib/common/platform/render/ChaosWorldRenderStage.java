package dev.fentanix.chaoslib.common.platform.render;

/** The points of world rendering at which ChaosLib draws. */
public enum ChaosWorldRenderStage {
    /**
     * Both stages go to the same listeners; the context's stage tells them apart.
     */
    AFTER_ENTITIES,
    AFTER_BLOCK_ENTITIES
}
