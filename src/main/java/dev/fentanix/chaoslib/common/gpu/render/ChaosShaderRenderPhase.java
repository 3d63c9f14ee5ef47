package dev.fentanix.chaoslib.common.gpu.render;

/** The part of world rendering a Chaos draw belongs to, as a shader pack tells them apart. */
public enum ChaosShaderRenderPhase {
    /**
     * Deferred draws are held per phase, and flushShaderPackMain releases only the matching phase.
     */
    BLOCK_ENTITIES
}
