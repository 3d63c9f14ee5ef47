/*
 * Wraps ResourceLocation construction and parsing in static helpers, and derives an emissive
 * texture id that keeps the base texture's namespace.
 */
package dev.fentanix.chaoslib.common.util;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Creates Minecraft identifiers consistently across platforms.
 */
public final class IdentifierUtil {
    private IdentifierUtil() {
    }

    public static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    public static ResourceLocation parse(String raw) {
        return ResourceLocation.parse(raw);
    }

    /** The conventional emissive companion of a base texture — {@code groundhog.png} yields {@code groundhog_e.png}. */
    @Nullable
    public static ResourceLocation deriveEmissiveTexture(@Nullable ResourceLocation baseTextureId) {
        // A null base returns null, so callers can pass an absent texture straight through.
        if (baseTextureId == null) {
            return null;
        }

        String path = baseTextureId.getPath();
        // The suffix goes before the last dot, so only the final extension is kept; a path with no
        // dot, such as textures/foo, becomes textures/foo_e.
        int extensionIndex = path.lastIndexOf('.');
        String emissivePath = extensionIndex >= 0
                ? path.substring(0, extensionIndex) + "_e" + path.substring(extensionIndex)
                : path + "_e";

        return ResourceLocation.fromNamespaceAndPath(baseTextureId.getNamespace(), emissivePath);
    }
}
