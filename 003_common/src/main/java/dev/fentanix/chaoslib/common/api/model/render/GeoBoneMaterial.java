/*
 * Maps each bone material to a RenderType for a given texture. Each constant overrides
 * getLiveRenderLayer with its own RenderType factory, so callers choose the layer by picking the
 * enum value.
 */
package dev.fentanix.chaoslib.common.api.model.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

@ClientOnly
public enum GeoBoneMaterial {

    SOLID {
        @Override
        public RenderType getLiveRenderLayer(ResourceLocation texture) {
            return RenderType.m_110446_(texture);
        }
    },
    CUTOUT {
        @Override
        public RenderType getLiveRenderLayer(ResourceLocation texture) {
            return RenderType.m_110458_(texture);
        }
    },
    TRANSLUCENT {
        @Override
        public RenderType getLiveRenderLayer(ResourceLocation texture) {
            return RenderType.m_110473_(texture);
        }
    };

    /**
     * Every constant must implement this. It builds a fresh RenderType lookup from the texture
     * passed in on each call.
     */
    public abstract RenderType getLiveRenderLayer(ResourceLocation texture);
}
