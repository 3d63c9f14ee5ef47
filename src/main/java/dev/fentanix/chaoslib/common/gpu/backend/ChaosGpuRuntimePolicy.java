package dev.fentanix.chaoslib.common.gpu.backend;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.compat.sodium.ChaosSodiumGpuSkinningMode;
import dev.fentanix.chaoslib.common.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.common.config.ChaosLibObjectOverride;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Decides where bone poses live. They are kept on the GPU when it has float texture buffers (OpenGL 3.1) and no enabled
 * object override asks for CPU skinning; otherwise every draw streams its raw pose data.
 */
@ClientOnly
public final class ChaosGpuRuntimePolicy {
    private ChaosGpuRuntimePolicy() {
    }

    public static void initialize() {
        boolean capable;
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            capable = capabilities.OpenGL31;
        } catch (IllegalStateException noContext) {
            capable = false;
        }
        boolean cpuRequested = false;
        for (ChaosLibObjectOverride override : ChaosLibClientConfig.get().objectOverrides.values()) {
            // Any single enabled override asking for CPU skinning moves all poses to the CPU.
            cpuRequested |= override.enabled && override.gpuSkinningMode == ChaosSodiumGpuSkinningMode.CPU;
        }
        boolean gpuResident = capable && !cpuRequested;
        // Turning GPU residency off here also frees any poses already uploaded.
        ChaosGpuAnimationPoseStorage.setGpuResident(gpuResident);
        ChaosLib.LOGGER.info("ChaosLib bone poses are kept on the {}", gpuResident ? "GPU" : "CPU");
    }
}
