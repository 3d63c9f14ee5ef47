/*
 * A static facade forwards shader lookups and cache calls to one pluggable Provider held in a
 * volatile field. Until setProvider is called, or after it is given null, every lookup returns
 * null and the void calls do nothing. Each method reads the field once into a local, so a
 * concurrent swap cannot null it between the check and the call.
 */
package dev.fentanix.chaoslib.common.compat.iris;

import dev.fentanix.chaoslib.common.gpu.render.ChaosShaderRenderPhase;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Optional bridge for swapping Chaos rendering to Iris/shaderpack-compatible shaders.
 */
public final class ChaosShaderPackPrograms {
    /**
     * Volatile so a provider set on one thread is seen by render threads without locking; null
     * means no bridge is installed.
     */
    private static volatile Provider provider;

    /**
     * Never instantiated; all access is static.
     */
    private ChaosShaderPackPrograms() {
    }

    /**
     * Passing null uninstalls the bridge.
     */
    public static void setProvider(Provider newProvider) {
        provider = newProvider;
    }

    public static void invalidateAll() {
        Provider current = provider;
        if (current != null) {
            current.invalidateAll();
        }
    }

    /**
     * Returns null when no provider is set, so callers must handle a null shader.
     */
    public static ShaderInstance getShader(ChaosShaderRenderPhase phase, RenderType renderLayer) {
        Provider current = provider;
        return current == null ? null : current.getShader(phase, renderLayer);
    }

    /**
     * The skinned flag is forwarded unchanged to the provider's three-argument overload.
     */
    public static ShaderInstance getShader(ChaosShaderRenderPhase phase, RenderType renderLayer, boolean skinned) {
        Provider current = provider;
        return current == null ? null : current.getShader(phase, renderLayer, skinned);
    }

    public static ShaderInstance getEngineShader(ChaosShaderRenderPhase phase, RenderType renderLayer) {
        Provider current = provider;
        return current == null ? null : current.getEngineShader(phase, renderLayer);
    }

    public static void warmEngineShaders() {
        Provider current = provider;
        if (current != null) {
            current.warmEngineShaders();
        }
    }

    public static ShaderInstance getShadowShader(ChaosShaderRenderPhase phase) {
        Provider current = provider;
        return current == null ? null : current.getShadowShader(phase);
    }

    public interface Provider {
        void invalidateAll();

        ShaderInstance getShader(ChaosShaderRenderPhase phase, RenderType renderLayer);

        ShaderInstance getShader(ChaosShaderRenderPhase phase, RenderType renderLayer, boolean skinned);

        ShaderInstance getEngineShader(ChaosShaderRenderPhase phase, RenderType renderLayer);

        void warmEngineShaders();

        ShaderInstance getShadowShader(ChaosShaderRenderPhase phase);
    }
}
