package dev.fentanix.chaoslib.common.engine.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** The vanilla entity renderer a population entity type registers, delegating to whichever
 *  {@link ChaosRetainedRenderer} is registered for its type.
 *
 *  <p>The base geometry is drawn by the retained GPU lane, not here: {@link #render} only runs the
 *  additions of a {@link ChaosRetainedEntityRenderer}, if one is registered, and lets vanilla draw
 *  the name tag.</p> */
@ClientOnly
public final class ChaosRetainedEntityDispatcher<T extends Entity & ChaosRetainedEntity>
        extends EntityRenderer<T> {

    public ChaosRetainedEntityDispatcher(EntityRendererProvider.Context context) {
        super(context);
        // Fixed for every population type, independent of its passes.
        this.shadowRadius = 0.8F;
    }

    @Override
    public void render(final T entity, final float entityYaw, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource bufferSource,
                       final int packedLight) {
        // 1. Let a population renderer draw its per-entity additions.
        ChaosRetainedRenderer<Entity, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.getType());
        // Renderers that are not entity renderers contribute no per-entity additions, so only the
        // label path below runs.
        if (renderer instanceof ChaosRetainedEntityRenderer<?, ?> populationRenderer) {
            // Unchecked cast; it relies on the renderer registered for this entity's type
            // accepting this entity type.
            ChaosRetainedEntityRenderer<T, Object> typed =
                    (ChaosRetainedEntityRenderer<T, Object>) populationRenderer;
            typed.renderAdditions(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
        // 2. Vanilla still owns the label.
        if (this.shouldShowName(entity)) {
            // The base render is reached only when a name tag would show.
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    /** The texture of the entity's current primary pass, falling back to the first enabled pass
     *  derived from its state. */
    @Override
    public ResourceLocation getTextureLocation(final T entity) {
        // Prefer the appearance the manager currently holds, and derive one from the entity's
        // state only when it holds none.
        ChaosRetainedEntityAppearance appearance = ChaosRetainedEntityManager.currentAppearance(entity);
        if (appearance == null) {
            appearance = ChaosRetainedEntityAppearanceRegistry.resolve(entity);
        }
        if (appearance == null) {
            // Throws rather than returning null. This happens when the type has no population
            // renderer or every pass is disabled.
            throw new IllegalStateException(
                    "No population renderer/pass registered for " + entity.getType());
        }
        return appearance.texture();
    }
}
