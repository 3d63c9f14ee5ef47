package dev.fentanix.chaoslib.common.init;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

/** Joins the client's render hooks: the retained engine draws at the world render stages. */
@ClientOnly
public final class ChaosClientRenderRegistrar {
    private ChaosClientRenderRegistrar() {
    }

    public static void register() {
        // Delegates entirely to the engine; nothing else is registered here.
        ChaosEngine.register();
    }
}
