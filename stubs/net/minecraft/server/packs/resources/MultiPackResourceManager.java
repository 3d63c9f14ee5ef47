// Stand-in for Minecraft 1.21.1 (Mojang names): the game's resource manager over one pack, the mod's own jar (the
// classpath), which holds assets/<namespace>/<path> for clients and data/<namespace>/<path> for servers.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;

    public MultiPackResourceManager(PackType type) {
        this.type = type;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = MultiPackResourceManager.class.getClassLoader().getResource(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }
}
