// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** The reload listeners of one pack type. */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** What the game does on a resource reload: every listener reloads from the new resource manager. */
    public void reload(ResourceManager resourceManager) {
        for (IdentifiableResourceReloadListener listener : listeners) {
            if (listener instanceof ResourceManagerReloadListener synchronous) {
                synchronous.onResourceManagerReload(resourceManager);
            }
        }
    }
}
