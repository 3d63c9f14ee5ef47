/*
 * Entity renderer for ChaosRetainedEntity types. On each m_7392_ call it looks up the retained
 * renderer for the entity's m_6095_ value and, if that renderer is a ChaosRetainedEntityRenderer,
 * lets it draw its additions with the same pose stack, buffers and light. It then runs the base
 * m_7392_ only when m_6512_ allows. m_5478_ takes the texture from the manager's current
 * appearance, or else from the registry's first enabled pass.
 */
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

/** EntityRenderer driver for {@link ChaosRetainedEntity}: renders renderer additions and the name tag. */
@ClientOnly
public final class ChaosRetainedEntityDispatcher<T extends Entity & ChaosRetainedEntity> extends EntityRenderer<T> {
    public ChaosRetainedEntityDispatcher(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.8F;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        final ChaosRetainedRenderer<Entity, Object> renderer =
                ChaosRetainedEntityRenderers.resolve(entity.m_6095_());
        // Any other renderer kind gets no additions. A null result also fails this instanceof test
        // and is skipped.
        if (renderer instanceof ChaosRetainedEntityRenderer<?, ?>) {
            // The cast is unchecked because the generic arguments are not verified at runtime.
            final ChaosRetainedEntityRenderer<T, Object> populationRenderer =
                    (ChaosRetainedEntityRenderer<T, Object>) renderer;
            populationRenderer.renderAdditions(entity, entityYaw, partialTick,
                    poseStack, bufferSource, packedLight);
        }
        // The base render runs after the additions, and only when m_6512_ returns true.
        if (this.m_6512_(entity)) super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        ChaosRetainedEntityAppearance appearance = ChaosRetainedEntityManager.currentAppearance(entity);
        // If the manager holds no current appearance, it falls back to resolving the passes from
        // the entity's present state.
        if (appearance == null) appearance = ChaosRetainedEntityAppearanceRegistry.resolve(entity);
        if (appearance == null) {
            // Fails loudly instead of returning null when no renderer is registered or no pass is
            // enabled for the current state.
            throw new IllegalStateException("No population renderer/pass registered for "
                    + entity.m_6095_());
        }
        return appearance.texture();
    }
}
