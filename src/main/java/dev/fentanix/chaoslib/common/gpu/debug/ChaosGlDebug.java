package dev.fentanix.chaoslib.common.gpu.debug;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import org.lwjgl.opengl.GL11;

/** Reports pending OpenGL errors. Cheap enough to run every frame; it never throws. */
@ClientOnly
public final class ChaosGlDebug {
    /** Upper bound on the errors drained per check, in case a broken driver never reports GL_NO_ERROR. */
    private static final int MAX_ERRORS_PER_CHECK = 16;

    private ChaosGlDebug() {
    }

    /** Drains the OpenGL error queue and logs each error, tagged with {@code label}, as a warning. */
    public static void check(String label) {
        try {
            // The cap bounds this loop even if GL_NO_ERROR never comes back.
            for (int i = 0; i < MAX_ERRORS_PER_CHECK; i++) {
                int error = GL11.glGetError();
                if (error == GL11.GL_NO_ERROR) {
                    return;
                }
                // Each glGetError call clears one pending flag, so the loop reports every queued
                // error and not only the first.
                ChaosLib.LOGGER.warn("OpenGL error 0x{} at {}", Integer.toHexString(error), label);
            }
        } catch (RuntimeException e) {
            // Any runtime failure of the query itself is logged too, so a check never ends the
            // frame it runs in.
            ChaosLib.LOGGER.warn("OpenGL error check failed at {}", label, e);
        }
    }
}
