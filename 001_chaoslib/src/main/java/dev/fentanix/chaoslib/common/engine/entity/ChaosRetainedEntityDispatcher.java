/*
 * Entity renderer for entities that are both class_1297 and ChaosRetainedEntity. Each render call
 * first lets the type's registered renderer draw its additions, if that renderer is a
 * ChaosRetainedEntityRenderer. It then runs the base renderer only when method_3921 returns true
 * for the entity. Texture lookup prefers the appearance the manager currently holds for the
 * entity, falls back to resolving one fresh, and throws when neither yields one.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

/**
 * Minecraft entity boundary that asks the shared population registry to resolve a visual request.
 */
@ClientOnly
public final class ChaosRetainedEntityDispatcher<T extends class_1297 & ChaosRetainedEntity>
    extends class_897<T> {

    public ChaosRetainedEntityDispatcher(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.8f;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void method_3936(
        T entity,
        float entityYaw,
        float partialTick,
        class_4587 poseStack,
        class_4597 bufferSource,
        int packedLight
    ) {
        ChaosRetainedRenderer<class_1297, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.method_5864());
        // A missing renderer, or one of another kind, skips the additions; the cast restores the
        // entity's own type T for the call.
        if (renderer instanceof ChaosRetainedEntityRenderer populationRenderer) {
            ((ChaosRetainedEntityRenderer<T, Object>) populationRenderer).renderAdditions(
                entity,
                entityYaw,
                partialTick,
                poseStack,
                bufferSource,
                packedLight
            );
        }

        // Additions above are drawn regardless of this check; only the base renderer's work is
        // gated.
        if (method_3921(entity)) {
            super.method_3936(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    @Override
    public class_2960 method_3931(T entity) {
        // The registered appearance keeps the texture in step with the instance the manager
        // created; the fallback covers entities the manager has not registered.
        ChaosRetainedEntityAppearance appearance = ChaosRetainedEntityManager.currentAppearance(entity);
        if (appearance == null) {
            appearance = ChaosRetainedEntityAppearanceRegistry.resolve(entity);
        }
        if (appearance == null) {
            // Throws rather than returning a placeholder when the type has no renderer or no
            // enabled pass.
            throw new IllegalStateException("No population renderer/pass registered for " + entity.method_5864());
        }
        return appearance.texture();
    }
}
