package dev.fentanix.chaoslib.common.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Opens the mod resources the loaders read. A server's resource manager only sees {@code data/}, so a file it lacks
 * is looked up on the classpath under {@code assets/<namespace>/<path>}.
 */
public final class FileLoader {
    private FileLoader() {
    }

    /** Opens {@code id}; the caller closes the stream. Throws {@link IllegalStateException} if it is missing. */
    public static InputStream openResource(ResourceLocation id, ResourceManager resourceManager) {
        // The resource manager is tried first, so its copy wins over the classpath file.
        Optional<Resource> resource = resourceManager.getResource(id);
        try {
            InputStream stream = resource.isPresent()
                    ? resource.get().open()
                    : FileLoader.class.getClassLoader().getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
            // Null means the classpath has no such file either.
            if (stream == null) {
                throw new IllegalStateException("Missing resource " + id);
            }
            return stream;
        } catch (IOException e) {
            throw new IllegalStateException("Could not open resource " + id, e);
        }
    }

    /** Reads {@code id} as a JSON object. Throws {@link IllegalStateException} if it is missing or not a JSON object. */
    public static JsonObject loadJson(ResourceLocation id, ResourceManager resourceManager) {
        JsonElement json;
        // Closing the reader also closes the stream that openResource returned.
        try (Reader reader = new InputStreamReader(openResource(id, resourceManager), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader);
        } catch (IOException | JsonParseException e) {
            throw new IllegalStateException("Could not read JSON " + id, e);
        }
        // A top-level array or primitive parses without error, and so does an empty file, which
        // becomes JSON null; these are rejected here.
        if (!json.isJsonObject()) {
            throw new IllegalStateException("Not a JSON object: " + id);
        }
        return json.getAsJsonObject();
    }
}
