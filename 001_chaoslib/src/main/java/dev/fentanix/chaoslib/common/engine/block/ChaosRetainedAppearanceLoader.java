/*
 * Reads block appearance overrides from resources. Each ".json" file under the "volumes" folder
 * becomes a block id derived from its path and a record parsed from its JSON. Files that fail to
 * open, parse or validate are logged and skipped, so the others still load. The result is an
 * immutable map that is built fresh on every call.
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

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3518;

/**
 * Parses resource appearance overrides. Holds no state: each reload produces
 * a fresh map.
 */
public final class ChaosRetainedAppearanceLoader {

    /**
     * toBlockId strips exactly this folder and suffix, so these two values also define the shape
     * of the block id.
     */
    private static final String FOLDER = "volumes";
    private static final String SUFFIX = ".json";

    private ChaosRetainedAppearanceLoader() {
    }

    public static Map<class_2960, ChaosRetainedAppearance> loadAll(class_3300 resourceManager) {
        Map<class_2960, ChaosRetainedAppearance> result = new HashMap<>();
        for (class_2960 resourceId : resourceManager.method_14488(FOLDER,
                path -> path.method_12832().endsWith(SUFFIX)).keySet()) {
            class_2960 blockId = toBlockId(resourceId);
            try (InputStreamReader reader = new InputStreamReader(
                    FileLoader.openResource(resourceId, resourceManager), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                result.put(blockId, parse(json, blockId.method_12836()));
            } catch (Exception exception) {
                // A broken override is skipped; the block keeps its own appearance.
                ChaosLib.LOGGER.error(
                        "Failed to load volume appearance override {}, ignoring it", resourceId, exception);
            }
        }
        // Map.copyOf makes the result unmodifiable; it is empty when no file loads.
        return Map.copyOf(result);
    }

    private static class_2960 toBlockId(class_2960 resourceId) {
        String path = resourceId.method_12832();
        // The folder length plus one also removes the slash. For example,
        // "mymod:volumes/machines/press.json" becomes "mymod:machines/press", and the namespace is
        // kept.
        String trimmed = path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
        return IdentifierUtil.id(resourceId.method_12836(), trimmed);
    }

    /**
     * model, texture and bounding_radius are required, and bounding_radius is read with no default
     * value. Missing required keys throw, and loadAll catches the error.
     */
    static ChaosRetainedAppearance parse(JsonObject json, String defaultNamespace) {
        class_2960 model = parseId(class_3518.method_15265(json, "model"), defaultNamespace);
        class_2960 texture = parseId(class_3518.method_15265(json, "texture"), defaultNamespace);
        boolean hasAnimation = json.has("animation");
        boolean hasClip = json.has("clip");
        // Animation and clip come as a pair; a file with only one of them is rejected.
        if (hasAnimation != hasClip) {
            throw new IllegalStateException("\"animation\" and \"clip\" must both be present or both be absent");
        }
        class_2960 animation = hasAnimation
                ? parseId(class_3518.method_15265(json, "animation"), defaultNamespace) : null;
        String clip = hasClip ? class_3518.method_15265(json, "clip") : null;
        // animation_speed defaults to 1.0 when absent.
        float animationSpeed = class_3518.method_15277(json, "animation_speed", 1.0f);
        float boundingRadius = class_3518.method_15259(json, "bounding_radius");
        int tint = json.has("tint")
                ? parseTint(class_3518.method_15265(json, "tint")) : ChaosRetainedAppearance.NO_TINT;
        // Both flags default to true only when an animation is given, matching the animated
        // factory; an explicit value in the file wins.
        boolean phaseByPosition = class_3518.method_15258(json, "phase_by_position", animation != null);
        boolean animateInHand = class_3518.method_15258(json, "animate_in_hand", animation != null);
        boolean occludesNeighbors = class_3518.method_15258(json, "occludes_neighbors", false);
        boolean triggered = class_3518.method_15258(json, "triggered", false);
        return new ChaosRetainedAppearance(model, texture, animation, clip, animationSpeed,
                boundingRadius, tint, phaseByPosition, animateInHand, occludesNeighbors, triggered);
    }

    /**
     * A bare id takes the file's namespace, so "press" in a mymod file becomes "mymod:press". An
     * id with a colon is parsed as written.
     */
    private static class_2960 parseId(String raw, String defaultNamespace) {
        int colon = raw.indexOf(':');
        return colon < 0 ? IdentifierUtil.id(defaultNamespace, raw) : IdentifierUtil.parse(raw);
    }

    /**
     * Accepts "RRGGBB" as opaque (alpha 255) or "RRGGBBAA" as written. An
     * optional leading '#' is allowed.
     */
    private static int parseTint(String raw) {
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        // Invalid hex throws NumberFormatException, so the whole file is skipped.
        long value = Long.parseLong(hex, 16);
        if (hex.length() <= 6) {
            // Example: "#FF8000" parses to 0xFF8000, which is shifted and given alpha to make
            // 0xFF8000FF.
            value = (value << 8) | 0xffL;
        }
        // Only the low 32 bits are kept, so 0xFF8000FF becomes a negative int.
        return (int) value;
    }

}
