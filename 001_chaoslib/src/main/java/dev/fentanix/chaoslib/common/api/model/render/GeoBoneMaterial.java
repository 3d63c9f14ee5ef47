/*
 * Client-only enum where each of the three constants turns a bone texture into a class_1921
 * through a different factory: method_23572, method_23578 or method_23580. Callers choose a
 * constant per bone and ask it for the layer to draw that texture with.
 */
package dev.fentanix.chaoslib.common.api.model.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

/**
 * Material behavior for a direct-model bone.
 */
@ClientOnly
public enum GeoBoneMaterial {
    /** Opaque bone. */
    SOLID {
        @Override
        public class_1921 getLiveRenderLayer(class_2960 texture) {
            return class_1921.method_23572(texture);
        }
    },
    /** Alpha-tested bone. */
    CUTOUT {
        @Override
        public class_1921 getLiveRenderLayer(class_2960 texture) {
            return class_1921.method_23578(texture);
        }
    },
    /** Translucent bone. */
    TRANSLUCENT {
        @Override
        public class_1921 getLiveRenderLayer(class_2960 texture) {
            return class_1921.method_23580(texture);
        }
    };

    /**
     * Every constant overrides this. A new constant will not compile unless it supplies its own
     * mapping from texture to layer.
     */
    public abstract class_1921 getLiveRenderLayer(class_2960 texture);
}
