/*
 * Each constant overrides the single abstract method to turn a texture into a vanilla entity
 * render type, so a bone's material picks the layer it is drawn in.
 */
package dev.fentanix.chaoslib.common.api.model.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Material classes for bones, each mapped to a live render layer. */
@ClientOnly
public enum GeoBoneMaterial {
    SOLID {
        @Override
        public RenderType getLiveRenderLayer(ResourceLocation texture) {
            return RenderType.entitySolid(texture);
        }
    },
    CUTOUT {
        @Override
        public RenderType getLiveRenderLayer(ResourceLocation texture) {
            // Uses the no-cull variant, so the back faces of cut-out bones stay visible.
            return RenderType.entityCutoutNoCull(texture);
        }
    },
    TRANSLUCENT {
        @Override
        public RenderType getLiveRenderLayer(ResourceLocation texture) {
            // Blended layer for bones with partial transparency.
            return RenderType.entityTranslucent(texture);
        }
    };

    public abstract RenderType getLiveRenderLayer(ResourceLocation texture);
}
