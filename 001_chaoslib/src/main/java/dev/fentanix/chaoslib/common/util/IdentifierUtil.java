package dev.fentanix.chaoslib.common.util;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Creates Minecraft identifiers consistently across platforms.
 */
public final class IdentifierUtil {
    private IdentifierUtil() {
    }

    public static class_2960 id(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    public static class_2960 parse(String raw) {
        return class_2960.method_60654(raw);
    }

    /** The conventional emissive companion of a base texture — {@code groundhog.png} yields {@code groundhog_e.png}. */
    @Nullable
    public static class_2960 deriveEmissiveTexture(@Nullable class_2960 baseTextureId) {
        if (baseTextureId == null) {
            return null;
        }

        String path = baseTextureId.method_12832();
        int extensionIndex = path.lastIndexOf('.');
        String emissivePath = extensionIndex >= 0
                ? path.substring(0, extensionIndex) + "_e" + path.substring(extensionIndex)
                : path + "_e";

        return class_2960.method_60655(baseTextureId.method_12836(), emissivePath);
    }
}
