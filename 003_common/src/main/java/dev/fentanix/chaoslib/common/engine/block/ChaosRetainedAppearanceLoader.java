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

/**
 * Loads resource-pack volume appearance overrides from {@code <namespace>:volumes/<path>.json}.
 *
 * <p>A volume override tells the retained block renderer what to draw for a block (its model,
 * texture, and animation). The file name identifies the block it applies to.
 * {@link ResourceManager#m_214159_} walks every namespace, so packs layer their own overrides onto
 * the same paths.
 */
public final class ChaosRetainedAppearanceLoader {
    /** Resource folder holding one override file per block. */
    private static final String FOLDER = "volumes";
    private static final String SUFFIX = ".json";

    private ChaosRetainedAppearanceLoader() {
    }

    /** Loads every volume appearance override in {@link ResourceManager}, keyed by block id. */
    public static Map<ResourceLocation, ChaosRetainedAppearance> loadAll(ResourceManager resourceManager) {
        Map<ResourceLocation, ChaosRetainedAppearance> result = new HashMap<>();
        for (ResourceLocation resourceId : resourceManager.m_214159_(FOLDER,
                path -> path.m_135815_().endsWith(SUFFIX)).keySet()) {
            ResourceLocation blockId = toBlockId(resourceId);
            try (InputStreamReader reader = new InputStreamReader(
                    FileLoader.openResource(resourceId, resourceManager), StandardCharsets.UTF_8)) {
                // A root that is not a JSON object throws here and is handled by the catch below.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Ids without a namespace default to the namespace of the file's own resource
                // location.
                result.put(blockId, parse(json, blockId.m_135827_()));
            } catch (Exception exception) {
                // One bad file must not take down every other appearance override.
                ChaosLib.LOGGER.error("Failed to load volume appearance override {}, ignoring it",
                        resourceId, exception);
            }
        }
        // Immutable snapshot. The registry swaps in the whole map and never changes it in place.
        return Map.copyOf(result);
    }

    /** {@code <namespace>:volumes/<path>.json} maps to the block {@code <namespace>:<path>}. */
    private static ResourceLocation toBlockId(ResourceLocation resourceId) {
        String path = resourceId.m_135815_();
        // Skips the "volumes/" prefix and the ".json" suffix. For example, "volumes/crystal.json"
        // has 20 characters, so substring(8, 15) gives "crystal". Subfolders are kept, so
        // "volumes/ores/gem.json" becomes "ores/gem".
        String trimmed = path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
        return IdentifierUtil.id(resourceId.m_135827_(), trimmed);
    }

    /**
     * Parses one override. Any problem throws with a clear reason. Model, texture and animation ids
     * may omit a namespace, in which case they default to the block's own.
     */
    static ChaosRetainedAppearance parse(JsonObject json, String defaultNamespace) {
        ResourceLocation model = parseId(GsonHelper.m_13906_(json, "model"), defaultNamespace);
        ResourceLocation texture = parseId(GsonHelper.m_13906_(json, "texture"), defaultNamespace);

        boolean hasAnimation = json.has("animation");
        boolean hasClip = json.has("clip");
        // Only one of the two keys being present is rejected, so that animation and clip are
        // either both null or both set.
        if (hasAnimation != hasClip) {
            throw new IllegalStateException("\"animation\" and \"clip\" must both be present or both be absent");
        }
        ResourceLocation animation = hasAnimation ? parseId(GsonHelper.m_13906_(json, "animation"), defaultNamespace) : null;
        String clip = hasClip ? GsonHelper.m_13906_(json, "clip") : null;

        float animationSpeed = GsonHelper.m_13820_(json, "animation_speed", 1.0f);
        // No default is passed here, so bounding_radius is required, unlike the optional keys
        // around it.
        float boundingRadius = GsonHelper.m_13915_(json, "bounding_radius");
        // -1 has every bit set, which is 0xFFFFFFFF in the same rrggbbaa layout as parseTint.
        int tint = json.has("tint") ? parseTint(GsonHelper.m_13906_(json, "tint")) : -1;

        // Position phasing and in-hand animation default on with an animation and off without one.
        boolean phaseByPosition = GsonHelper.m_13855_(json, "phase_by_position", animation != null);
        boolean animateInHand = GsonHelper.m_13855_(json, "animate_in_hand", animation != null);
        boolean occludesNeighbors = GsonHelper.m_13855_(json, "occludes_neighbors", false);
        boolean triggered = GsonHelper.m_13855_(json, "triggered", false);

        return new ChaosRetainedAppearance(model, texture, animation, clip, animationSpeed,
                boundingRadius, tint, phaseByPosition, animateInHand, occludesNeighbors, triggered);
    }

    /** Parses a resource location, defaulting the namespace when the string omits one. */
    private static ResourceLocation parseId(String raw, String defaultNamespace) {
        // An id without a colon gets the block's namespace. For example, "stone" becomes "<block
        // namespace>:stone".
        return raw.indexOf(':') < 0
                ? IdentifierUtil.id(defaultNamespace, raw)
                : IdentifierUtil.parse(raw);
    }

    /** Parses a {@code rrggbb} or {@code rrggbbaa} hex string (leading {@code #} allowed). */
    private static int parseTint(String raw) {
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        // A string that is not hex throws NumberFormatException, and loadAll then logs and skips
        // the whole file.
        long value = Long.parseLong(hex, 16);
        // Up to six digits are taken as rgb and made opaque; longer strings are used as given.
        return (int) (hex.length() <= 6 ? (value << 8) | 0xFF : value);
    }
}
