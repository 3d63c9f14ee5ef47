/*
 * Decides once whether the current GL context offers OpenGL 4.3 with compute shaders, shader
 * storage buffers and multi-draw indirect, and caches the answer until invalidate().
 */
package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

@ClientOnly
public final class ChaosEngineCapabilities {
    private static Boolean supported;

    private ChaosEngineCapabilities() {
    }

    /**
     * A false result is cached as well, including when GL.getCapabilities() throws because no
     * context is current on this thread; only invalidate() forces a new probe.
     */
    public static boolean isSupported() {
        Boolean cached = supported;
        if (cached != null) {
            return cached;
        }
        boolean result;
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            result = capabilities != null
                    && capabilities.OpenGL43
                    && capabilities.GL_ARB_compute_shader
                    && capabilities.GL_ARB_shader_storage_buffer_object
                    && capabilities.GL_ARB_multi_draw_indirect;
        } catch (IllegalStateException exception) {
            result = false;
        }
        supported = result;
        return result;
    }

    public static void invalidate() {
        supported = null;
    }
}
