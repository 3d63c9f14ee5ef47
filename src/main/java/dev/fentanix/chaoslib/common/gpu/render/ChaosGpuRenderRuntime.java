package dev.fentanix.chaoslib.common.gpu.render;

import dev.fentanix.chaoslib.common.compat.iris.IrisCompatInternal;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

/** Which pipeline Chaos draws go through this frame. */
@ClientOnly
public final class ChaosGpuRenderRuntime {
    private ChaosGpuRenderRuntime() {
    }

    /** True while a shader pack routes Chaos draws, which are then deferred to the pack's flush. */
    public static boolean isShaderPackPipelineActive() {
        // Evaluated on every call, so turning a pack on or off affects the very next enqueue.
        return IrisCompatInternal.isIrisShaderPackActive();
    }
}
