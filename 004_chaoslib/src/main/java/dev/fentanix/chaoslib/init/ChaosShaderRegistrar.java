/*
 * Subscribes one listener to the shader registration event; it first initializes the GPU runtime
 * policy, then registers the GPU shaders, then the GUI shaders.
 */
package dev.fentanix.chaoslib.init;

import dev.fentanix.chaoslib.gpu.backend.ChaosGpuRuntimePolicy;
import dev.fentanix.chaoslib.gpu.shader.ChaosGpuShaderManager;
import dev.fentanix.chaoslib.gpu.shader.ChaosGuiShaderManager;

import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ChaosShaderRegistrar {
    private ChaosShaderRegistrar() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ChaosShaderRegistrar::onRegisterShaders);
    }

    private static void onRegisterShaders(RegisterShadersEvent event) {
        // Runs each time the event fires, before either manager registers its shaders.
        ChaosGpuRuntimePolicy.initialize();
        ChaosGpuShaderManager.registerShaders(event);
        ChaosGuiShaderManager.registerShaders(event);
    }
}
