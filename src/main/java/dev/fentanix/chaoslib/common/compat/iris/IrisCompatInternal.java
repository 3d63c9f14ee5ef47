package dev.fentanix.chaoslib.common.compat.iris;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.gpu.render.ChaosShaderRenderPhase;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;

/**
 * The engine's view of Iris. Iris is optional and reached by reflection through its public API; while it is absent or
 * no shader pack is in use, the engine draws with its own programs and render layers are left as they are.
 */
@ClientOnly
public final class IrisCompatInternal {
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
    /**
     * Set on the first reflective failure; from then on no pack is reported and the warning is
     * logged only once.
     */
    private static boolean failed;

    private IrisCompatInternal() {
    }

    public static boolean isIrisShaderPackActive() {
        // Checking the mod list first skips reflection when Iris is not installed, and that case
        // never sets failed.
        if (failed || !FabricLoader.getInstance().isModLoaded("iris")) {
            return false;
        }
        try {
            Object api = Class.forName(IRIS_API).getMethod("getInstance").invoke(null);
            // Asked on every call, so turning a pack on or off is seen at once.
            return (Boolean) api.getClass().getMethod("isShaderPackInUse").invoke(api);
        } catch (ReflectiveOperationException | LinkageError exception) {
            failed = true;
            ChaosLib.LOGGER.warn("Iris is loaded but its API could not be reached; drawing without shader pack support", exception);
            return false;
        }
    }

    /** Iris gives block entities their own layers only through its internals; the layer is used as it is. */
    public static RenderType wrapBlockEntityRenderLayer(RenderType renderLayer) {
        return renderLayer;
    }

    @Nullable
    public static ShaderInstance getEngineShader(RenderType renderLayer) {
        // Engine shaders are always looked up in the block-entity phase.
        return ChaosShaderPackPrograms.getEngineShader(ChaosShaderRenderPhase.BLOCK_ENTITIES, renderLayer);
    }
}
