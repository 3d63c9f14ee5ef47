package dev.fentanix.chaoslib.common.compat.sodium;

/** Where an object's bone poses live while it is drawn. */
public enum ChaosSodiumGpuSkinningMode {
    /** On the GPU when the graphics card can hold them there, else streamed from the CPU. */
    AUTO,
    /** On the GPU whenever it can hold them. */
    GPU,
    /** Always streamed from the CPU with each draw. */
    CPU
}
