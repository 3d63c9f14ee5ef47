package dev.fentanix.chaoslib.common.compat.sodium;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Sodium integration. Sodium's option screen takes pages only through its own API, which this build does not ship;
 * with Sodium loaded, ChaosLib's Sodium options (the debug overlay and the per-object GPU skinning modes) stay in
 * {@code chaoslib-client.json}, and this says so once.
 */
@ClientOnly
public final class ChaosSodiumCompatBootstrap {
    private ChaosSodiumCompatBootstrap() {
    }

    /**
     * Only logs, and only when Sodium is loaded. The path shown is the same file
     * ChaosLibClientConfig reads the debug overlay switch and skinning overrides from.
     */
    public static void registerIfAvailable() {
        if (!FabricLoader.getInstance().isModLoaded("sodium")) {
            return;
        }
        ChaosLib.LOGGER.info("Sodium is loaded; ChaosLib's Sodium options are read from {}",
                FabricLoader.getInstance().getConfigDir().resolve("chaoslib-client.json"));
    }
}
