package dev.fentanix.chaoslib.common.gpu.backend;

import dev.fentanix.chaoslib.common.gpu.render.ChaosGpuWorldRenderDispatcher;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

/** Prepares GPU skinning ahead of the first draw, so the first frame with a skinned mesh does not compile it. */
@ClientOnly
public final class ChaosGpuBoneResolveDispatcher {
    private ChaosGpuBoneResolveDispatcher() {
    }

    /** Builds the skinning program and its pose buffer while the policy keeps poses on the GPU. */
    public static void prewarm() {
        // Reads the flag ChaosGpuRuntimePolicy.initialize sets; before that runs the flag is true.
        if (ChaosGpuAnimationPoseStorage.isGpuResident()) {
            ChaosGpuWorldRenderDispatcher.prewarm();
        }
    }
}
