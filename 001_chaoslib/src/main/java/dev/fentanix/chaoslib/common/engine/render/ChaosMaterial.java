/*
 * Pairs a texture identifier with a blend mode and turns the pair into a class_1921 render type.
 * The constructor rejects a null texture or mode, so renderType can switch on mode without a null
 * case.
 */
package dev.fentanix.chaoslib.common.engine.render;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

/**
 * Texture plus blend mode; the mode picks the entity render type used for the texture.
 */
public record ChaosMaterial(class_2960 texture, Mode mode) {

    public enum Mode {
        CUTOUT,
        TRANSLUCENT,
        EMISSIVE
    }

    public ChaosMaterial {
        if (texture == null || mode == null) {
            throw new IllegalArgumentException("texture and mode are required");
        }
    }

    public static ChaosMaterial cutout(class_2960 texture) {
        return new ChaosMaterial(texture, Mode.CUTOUT);
    }

    public class_1921 renderType() {
        // The switch expression covers every Mode, so a new constant without a case here stops
        // compilation.
        return switch (mode) {
            case CUTOUT -> class_1921.method_23576(texture);
            case TRANSLUCENT -> class_1921.method_23580(texture);
            case EMISSIVE -> class_1921.method_23578(texture);
        };
    }
}
