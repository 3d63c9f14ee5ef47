/*
 * Loads every JSON file under the "volumes" resource folder into an immutable map from block id to
 * ChaosRetainedAppearance. loadAll lists the files and derives each block id from the file path
 * with toBlockId. It then hands the parsed JSON to parse, which reads each field with GsonHelper
 * and its defaults and resolves bare ids against the file's namespace. A file that fails to open,
 * parse or validate is logged and skipped, so the remaining files still load.
 */
package dev.fentanix.chaoslib.common.engine.block;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.loading.FileLoader;
import dev.fentanix.chaoslib.common.util.IdentifierUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

public final class ChaosRetainedAppearanceLoader {
    private static final String FOLDER = "volumes";
    private static final String SUFFIX = ".json";

    private ChaosRetainedAppearanceLoader() {
    }

    public static Map<ResourceLocation, ChaosRetainedAppearance> loadAll(ResourceManager resourceManager) {
        Map<ResourceLocation, ChaosRetainedAppearance> appearances = new HashMap<>();
        // The filter keeps only paths ending in ".json", and the returned ids still carry the
        // folder prefix, for example "mymod:volumes/lamp.json".
        for (ResourceLocation overrideId : resourceManager.listResources(FOLDER, path -> path.getPath().endsWith(SUFFIX)).keySet()) {
            ResourceLocation blockId = toBlockId(overrideId);
            try (InputStreamReader reader = new InputStreamReader(FileLoader.openResource(overrideId, resourceManager),
                StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                appearances.put(blockId, parse(json, blockId.getNamespace()));
            } catch (Exception exception) {
                ChaosLib.LOGGER.error("Failed to load volume appearance override {}, ignoring it", overrideId, exception);
            }
        }
        // Map.copyOf yields an unmodifiable map, which the registry publishes as a whole.
        return Map.copyOf(appearances);
    }

    private static ResourceLocation toBlockId(ResourceLocation overrideId) {
        String path = overrideId.getPath();
        // Strips the folder, its slash (the +1) and the suffix, so "volumes/machines/lamp.json"
        // becomes the block path "machines/lamp" and subfolders stay in the id.
        String blockPath = path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
        return IdentifierUtil.id(overrideId.getNamespace(), blockPath);
    }

    static ChaosRetainedAppearance parse(JsonObject json, String defaultNamespace) {
        ResourceLocation model = parseId(GsonHelper.getAsString(json, "model"), defaultNamespace);
        ResourceLocation texture = parseId(GsonHelper.getAsString(json, "texture"), defaultNamespace);
        boolean hasAnimation = json.has("animation");
        boolean hasClip = json.has("clip");
        // Naming only one of the two throws, and the catch in loadAll then skips the whole file.
        if (hasAnimation != hasClip) {
            throw new IllegalStateException("\"animation\" and \"clip\" must both be present or both be absent");
        }
        ResourceLocation animation = hasAnimation ? parseId(GsonHelper.getAsString(json, "animation"), defaultNamespace) : null;
        String clip = hasClip ? GsonHelper.getAsString(json, "clip") : null;
        float animationSpeed = GsonHelper.getAsFloat(json, "animation_speed", 1.0F);
        // Unlike animation_speed, bounding_radius has no default, so a file without it throws and
        // is skipped.
        float boundingRadius = GsonHelper.getAsFloat(json, "bounding_radius");
        int tint = json.has("tint") ? parseTint(GsonHelper.getAsString(json, "tint")) : ChaosRetainedAppearance.NO_TINT;
        // Both flags default to true only when an animation is set and to false otherwise, unless
        // the file names them.
        boolean phaseByPosition = GsonHelper.getAsBoolean(json, "phase_by_position", animation != null);
        boolean animateInHand = GsonHelper.getAsBoolean(json, "animate_in_hand", animation != null);
        boolean occludesNeighbors = GsonHelper.getAsBoolean(json, "occludes_neighbors", false);
        boolean triggered = GsonHelper.getAsBoolean(json, "triggered", false);
        return new ChaosRetainedAppearance(model, texture, animation, clip, animationSpeed, boundingRadius, tint,
            phaseByPosition, animateInHand, occludesNeighbors, triggered);
    }

    private static ResourceLocation parseId(String raw, String defaultNamespace) {
        int colon = raw.indexOf(':');
        // An id without a colon takes the file's namespace, so "lamp_model" in a file from
        // namespace "mymod" becomes mymod:lamp_model.
        return colon < 0 ? IdentifierUtil.id(defaultNamespace, raw) : IdentifierUtil.parse(raw);
    }

    private static int parseTint(String raw) {
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        // Parsing as long accepts eight hex digits above 7FFFFFFF, and the int cast below keeps
        // the low 32 bits.
        long value = Long.parseLong(hex, 16);
        // For example "#FF8000" becomes 0xFF8000FF, while an eight-digit value is taken as
        // RRGGBBAA unchanged.
        if (hex.length() <= 6) {
            value = (value << 8) | 0xFF; // RRGGBB -> RRGGBBAA, opaque
        }
        return (int) value;
    }
}
