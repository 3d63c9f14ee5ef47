/*
 * Pairs a texture with one of three blend modes and turns the pair into a RenderType, each mode
 * mapping to its own RenderType factory applied to the texture.
 */
package dev.fentanix.chaoslib.common.engine.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Texture and blend mode of a render pass. */
public record ChaosMaterial(ResourceLocation texture, Mode mode) {
    public enum Mode { CUTOUT, TRANSLUCENT, EMISSIVE }

    /**
     * Both components are required; a null texture or mode throws at construction, so renderType()
     * never switches on null.
     */
    public ChaosMaterial {
        if (texture == null || mode == null) {
            throw new IllegalArgumentException("texture and mode are required");
        }
    }

    public static ChaosMaterial cutout(ResourceLocation texture) {
        return new ChaosMaterial(texture, Mode.CUTOUT);
    }

    public RenderType renderType() {
        return switch (mode) {
            case CUTOUT -> RenderType.m_110452_(texture);
            case TRANSLUCENT -> RenderType.m_110473_(texture);
            case EMISSIVE -> RenderType.m_110458_(texture);
        };
    }
}
