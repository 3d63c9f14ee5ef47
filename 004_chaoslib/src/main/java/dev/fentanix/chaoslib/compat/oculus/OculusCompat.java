/*
 * Routes rendering hooks to OculusBridge only when the Oculus mod is loaded and a shader pack is
 * active, and otherwise falls back to plain behavior: render layers come back unchanged, actions
 * run directly, rendered ids read as 0 and the shadow pass reads as inactive. Every bridge call
 * sits behind isOculusLoaded, either directly or through the short-circuit in
 * isOculusShaderPackActive, and the loaded check is made once and then kept in a static field.
 */
package dev.fentanix.chaoslib.compat.oculus;

import dev.fentanix.chaoslib.gpu.render.ChaosShaderRenderPhase;

import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;

/**
 * Public entry class for optional Oculus integration.
 */
public final class OculusCompat {
    /**
     * Null means the mod list has not been asked yet; after the first isOculusLoaded call it holds
     * that answer for the rest of the run.
     */
    private static Boolean oculusLoaded;

    private OculusCompat() {
    }

    public static boolean isOculusLoaded() {
        Boolean cached = oculusLoaded;
        if (cached != null) {
            return cached;
        }
        boolean loaded = ModList.get().isLoaded("oculus");
        oculusLoaded = loaded;
        return loaded;
    }

    public static boolean isOculusShaderPackActive() {
        return isOculusLoaded() && OculusBridge.isShaderPackActive();
    }

    /**
     * The entity, block entity and outline helpers below differ only in the phase they pass here.
     */
    public static RenderType wrapRenderLayer(RenderType renderLayer, ChaosShaderRenderPhase phase) {
        if (!isOculusShaderPackActive()) {
            return renderLayer;
        }
        return OculusBridge.wrapRenderLayer(renderLayer, phase);
    }

    public static RenderType wrapEntityRenderLayer(RenderType renderLayer) {
        return wrapRenderLayer(renderLayer, ChaosShaderRenderPhase.ENTITIES);
    }

    public static RenderType wrapBlockEntityRenderLayer(RenderType renderLayer) {
        return wrapRenderLayer(renderLayer, ChaosShaderRenderPhase.BLOCK_ENTITIES);
    }

    public static RenderType wrapOutlineRenderLayer(RenderType renderLayer) {
        return wrapRenderLayer(renderLayer, ChaosShaderRenderPhase.OUTLINE);
    }

    /**
     * The Supplier overload below follows the same two paths but hands the action's result back to
     * the caller from either one.
     */
    public static void withPhase(ChaosShaderRenderPhase phase, Runnable action) {
        if (!isOculusShaderPackActive()) {
            action.run();
            return;
        }
        OculusBridge.withPhase(phase, action);
    }

    public static <T> T withPhase(ChaosShaderRenderPhase phase, Supplier<T> action) {
        if (!isOculusShaderPackActive()) {
            return action.get();
        }
        return OculusBridge.withPhase(phase, action);
    }

    public static void withBlockEntityContext(BlockEntity blockEntity, Runnable action) {
        if (!isOculusShaderPackActive()) {
            action.run();
            return;
        }
        OculusBridge.withBlockEntityContext(blockEntity, action);
    }

    /**
     * 0 is what this and the two id getters below report whenever no shader pack is active.
     */
    public static int currentRenderedEntityId() {
        if (!isOculusShaderPackActive()) {
            return 0;
        }
        return OculusBridge.currentRenderedEntityId();
    }

    public static int currentRenderedBlockEntityId() {
        if (!isOculusShaderPackActive()) {
            return 0;
        }
        return OculusBridge.currentRenderedBlockEntityId();
    }

    public static int currentRenderedItemId() {
        if (!isOculusShaderPackActive()) {
            return 0;
        }
        return OculusBridge.currentRenderedItemId();
    }

    public static boolean isShadowPassActive() {
        return isOculusShaderPackActive() && OculusBridge.isShadowPassActive();
    }

    public static void withVanillaVertexFormatState(Runnable action) {
        if (!isOculusShaderPackActive()) {
            action.run();
            return;
        }
        OculusBridge.withVanillaVertexFormatState(action);
    }

    /**
     * Checks only that Oculus is loaded, not that a pack is active, so bridge caches are cleared
     * even while shaders are switched off.
     */
    public static void invalidateCaches() {
        if (!isOculusLoaded()) {
            return;
        }
        OculusBridge.clearCaches();
    }
}
