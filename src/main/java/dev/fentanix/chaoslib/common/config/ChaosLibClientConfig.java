package dev.fentanix.chaoslib.common.config;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

/**
 * The client's options, kept as JSON in {@code chaoslib-client.json} in the loader's config folder: the debug overlay
 * switch and the per-object overrides the GPU skinning policy reads. A missing file is written with the defaults; a file
 * that cannot be read is reported and the defaults are used.
 */
@ClientOnly
public final class ChaosLibClientConfig {
    private static final String FILE = "chaoslib-client.json";
    /**
     * Starts with the defaults, so get() never returns null, even before load().
     */
    private static ChaosLibSodiumOptions options = new ChaosLibSodiumOptions();

    private ChaosLibClientConfig() {
    }

    /**
     * Replaces the whole object. Anyone holding an earlier result of get() keeps the old values.
     */
    public static void load() {
        options = ChaosLibCommonConfig.read(FILE, ChaosLibSodiumOptions.class, new ChaosLibSodiumOptions());
    }

    public static ChaosLibSodiumOptions get() {
        return options;
    }
}
