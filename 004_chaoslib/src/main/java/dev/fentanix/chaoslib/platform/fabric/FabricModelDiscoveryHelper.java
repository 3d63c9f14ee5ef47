/*
 * Supplies the places to search for model classes on Fabric. The list of known class names is
 * always empty, so discovery depends entirely on classScanRoots. That method gathers the root
 * paths of ChaosLib and of every mod that names it as a dependency. In a development environment
 * only, it also adds each classpath entry that is a directory.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.platform.services.ModelDiscoveryHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;

public final class FabricModelDiscoveryHelper implements ModelDiscoveryHelper {

    @Override
    public List<String> knownGeoModelClassNames() {
        return List.of();
    }

    @Override
    public List<Path> classScanRoots() {
        List<Path> roots = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (dependsOnChaosLib(mod)) {
                roots.addAll(mod.getRootPaths());
            }
        }
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            // Only directories are kept from the classpath; jar entries fail the isDirectory check
            // and are skipped.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                Path path = Path.of(entry);
                if (Files.isDirectory(path)) {
                    roots.add(path);
                }
            }
        }
        return roots;
    }

    private static boolean dependsOnChaosLib(ModContainer mod) {
        if ("chaoslib".equals(mod.getMetadata().getId())) {
            return true;
        }
        // Any dependency entry naming chaoslib counts, whatever its kind, because the kind is
        // never checked.
        for (ModDependency dependency : mod.getMetadata().getDependencies()) {
            if ("chaoslib".equals(dependency.getModId())) {
                return true;
            }
        }
        return false;
    }
}
