// Stand-in for Minecraft 1.21.1 (Mojang names): the game's resource manager over one pack, the mod's own jar (the
// classpath), which holds assets/<namespace>/<path> for clients and data/<namespace>/<path> for servers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Reads resources from the classpath under the pack type's directory, unlike Minecraft's class,
 * whose constructor also takes the list of packs it serves.
 */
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

    /** Walks every copy of the pack root on the classpath, folders and jars, for files under {@code <namespace>/<folder>/}. */
    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = MultiPackResourceManager.class.getClassLoader().getResources(type.getDirectory());
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                boolean jar = root.getProtocol().equals("jar");
                try (FileSystem jarFiles = jar ? FileSystems.newFileSystem(root.toURI(), Collections.emptyMap()) : null) {
                    Path rootPath = jar ? jarFiles.getPath(type.getDirectory()) : Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(rootPath)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            Path relative = rootPath.relativize(file);
                            // Only a one-segment folder can match here, so a folder such as a/b
                            // finds nothing, unlike Minecraft, which lists nested folders.
                            if (relative.getNameCount() < 3 || !relative.getName(1).toString().equals(folder)) return;
                            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(),
                                    relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/'));
                            if (filter.test(location)) found.putIfAbsent(location, getResource(location).orElseThrow());
                        });
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return found;
    }
}
