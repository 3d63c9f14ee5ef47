/*
 * Finds GeoModel subclasses by reading the mod loader's existing class scan data rather than
 * walking paths itself, which is why it reports no scan roots of its own.
 */
package dev.fentanix.chaoslib.neoforge;

import dev.fentanix.chaoslib.common.api.model.GeoModel;
import dev.fentanix.chaoslib.common.platform.services.ModelDiscoveryHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;

public final class NeoForgeModelDiscoveryHelper implements ModelDiscoveryHelper {
    @Override
    public List<String> knownGeoModelClassNames() {
        // A TreeSet drops names repeated across mod files and sorts them, so the returned order is
        // stable.
        Set<String> classNames = new TreeSet<>();
        for (ModFileScanData scanData : ModList.get().getAllScanData()) {
            for (ModFileScanData.ClassData classData : scanData.getClasses()) {
                // Only direct subclasses match, because the parent name must equal GeoModel's
                // exactly; a class extending a GeoModel subclass is not found.
                if (classData.parent() != null
                        && GeoModel.class.getName().equals(classData.parent().getClassName())) {
                    classNames.add(classData.clazz().getClassName());
                }
            }
        }

        return List.copyOf(classNames);
    }

    @Override
    public List<Path> classScanRoots() {
        return List.of();
    }
}
