// Stand-in for the Fabric Loader API: only the members ChaosLib calls. The host that loads the mods says which are
// loaded and where the config folder is.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = new HashSet<>();
    private Path configDir = Path.of("config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** The host loaded the mod {@code id}. */
    public void addMod(String id) {
        loadedMods.add(id);
    }

    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }
}
