/*
 * Per-object override setting: an enabled flag, false by default, plus a GPU skinning mode that
 * starts at AUTO.
 */
package dev.fentanix.chaoslib.common.config;

import dev.fentanix.chaoslib.common.compat.sodium.ChaosSodiumGpuSkinningMode;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

@ClientOnly
public final class ChaosLibObjectOverride {
    public boolean enabled;
    public ChaosSodiumGpuSkinningMode gpuSkinningMode = ChaosSodiumGpuSkinningMode.AUTO;

    /**
     * Field-by-field copy; neither field holds shared mutable state, so changing the copy leaves
     * the original as it is.
     */
    public ChaosLibObjectOverride copy() {
        ChaosLibObjectOverride copy = new ChaosLibObjectOverride();
        copy.enabled = this.enabled;
        copy.gpuSkinningMode = this.gpuSkinningMode;
        return copy;
    }
}
