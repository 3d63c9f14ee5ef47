/*
 * Adapts the retained renderer to block entities: the block-entity render callback draws nothing
 * by itself and only runs the subclass's immediate-mode additions when hasImmediateAdditions
 * allows, first deriving the state from the lazily built definition. Subclasses also get two
 * helpers for drawing an item stack in the fixed display context, one of them under a
 * translate-and-scale.
 */
package dev.fentanix.chaoslib.common.engine.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Block-entity adaptor over the retained renderer contract. */
@ClientOnly
public abstract class ChaosRetainedBlockEntityRenderer<B extends BlockEntity, S>
        extends ChaosRetainedRenderer<B, S> implements BlockEntityRenderer<B> {

    /** Whether {@link #renderImmediateAdditions} should run for this block entity. */
    public boolean hasImmediateAdditions(B blockEntity) {
        // Default off, so the render callback skips both state extraction and the additions.
        return false;
    }

    /** Immediate-mode drawing on top of the retained model. */
    protected void renderImmediateAdditions(
            PoseStack poseStack, B blockEntity, S state, MultiBufferSource bufferSource,
            float partialTick, int packedLight, int packedOverlay
    ) {}

    /** Renders an item in the fixed display context. */
    protected final void renderFixedItem(
            PoseStack poseStack, MultiBufferSource bufferSource, B blockEntity, ItemStack stack,
            int packedLight, int packedOverlay
    ) {
        if (stack.m_41619_()) return;
        Minecraft.m_91087_().m_91291_().m_269128_(
                stack, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, bufferSource,
                blockEntity.m_58904_(), 0
        );
    }

    /** Translates and scales before rendering the item in the fixed display context. */
    protected final void renderFixedItem(
            PoseStack poseStack, MultiBufferSource bufferSource, B blockEntity, ItemStack stack,
            float x, float y, float z, float scale, int packedLight, int packedOverlay
    ) {
        // The early return comes before the first pose-stack call, so the pose-stack calls that
        // open and close the transform stay paired even when the stack is skipped.
        if (stack.m_41619_()) return;
        poseStack.m_85836_();
        // Translation is applied before scaling, so x, y, z are in the caller's units, not scaled
        // ones; e.g. x of 0.5 with scale 0.25 still moves 0.5 units.
        poseStack.m_252880_(x, y, z);
        poseStack.m_85841_(scale, scale, scale);
        renderFixedItem(poseStack, bufferSource, blockEntity, stack, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    @Override
    public final void m_6922_(B blockEntity, float partialTick, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (hasImmediateAdditions(blockEntity)) {
            // The state function runs only when additions are enabled, and definition() builds and
            // caches the definition on its first call.
            S state = definition().state().apply(blockEntity);
            renderImmediateAdditions(
                    poseStack, blockEntity, state, bufferSource, partialTick, packedLight, packedOverlay
            );
        }
    }
}
