package dev.fentanix.chaoslib.common.gpu.shader;

import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.render.ChaosShaderRegistry;

/**
 * The GUI core shaders ChaosLib draws with. Its HUD overlay draws only text, with the game's own shaders, so there are
 * none to register.
 */
@ClientOnly
public final class ChaosGuiShaderManager {
    private ChaosGuiShaderManager() {
    }

    /**
     * Adds nothing to the registry, so calling it has no effect.
     */
    public static void registerShaders(ChaosShaderRegistry registry) {
    }
}
