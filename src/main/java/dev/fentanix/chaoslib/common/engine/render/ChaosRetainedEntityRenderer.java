/*
 * Adapts the retained renderer to entities: renderAdditions is the entry point for immediate-mode
 * drawing, extracting the state and calling renderImmediateAdditions only when
 * hasImmediateAdditions returns true.
 */
package dev.fentanix.chaoslib.common.engine.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** Entity adaptor over the retained renderer contract. */
@ClientOnly
public abstract class ChaosRetainedEntityRenderer<E extends Entity, S>
        extends ChaosRetainedRenderer<E, S> {

    /** Whether {@link #renderImmediateAdditions} should run for this entity. */
    public boolean hasImmediateAdditions(E entity) {
        // Default off, so renderAdditions does nothing.
        return false;
    }

    /** Immediate-mode drawing on top of the retained model. */
    public void renderImmediateAdditions(
            E entity, S state, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight
    ) {}

    public final void renderAdditions(E entity, float entityYaw, float partialTick,
                                      PoseStack poseStack, MultiBufferSource bufferSource,
                                      int packedLight) {
        if (hasImmediateAdditions(entity)) {
            // State is extracted only for entities with additions; definition() creates the
            // definition from define() on its first call and caches it.
            S state = definition().state().apply(entity);
            renderImmediateAdditions(
                    entity, state, entityYaw, partialTick, poseStack, bufferSource, packedLight
            );
        }
    }
}
