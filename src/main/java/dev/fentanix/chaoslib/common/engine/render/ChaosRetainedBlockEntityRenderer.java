package dev.fentanix.chaoslib.common.engine.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Retained render body for a block entity renderer.
 *
 * <p>The retained plumbing lives in {@link ChaosRetainedRenderer}; this subclass adapts it to the vanilla
 * {@link BlockEntityRenderer}: {@link #hasImmediateAdditions} plus the per-frame state extraction feed
 * {@link #renderImmediateAdditions}, and fixed-display-context item helpers.
 */
@ClientOnly
public abstract class ChaosRetainedBlockEntityRenderer<B extends BlockEntity, S>
        extends ChaosRetainedRenderer<B, S> implements BlockEntityRenderer<B> {
    /**
     * Whether this block entity draws anything every frame beyond its retained body. Blocks that return {@code false} skip
     * state extraction entirely.
     */
    public boolean hasImmediateAdditions(B blockEntity) {
        // The default does no per-frame work; an override must be paired with
        // renderImmediateAdditions to draw anything.
        return false;
    }

    /**
     * Per-frame additions drawn on top of the retained body. Called only when {@link #hasImmediateAdditions} is {@code true}.
     */
    protected void renderImmediateAdditions(PoseStack poseStack, B blockEntity, S state, MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
    }

    /**
     * Renders an item with the fixed display context at the current pose origin. No-op for empty stacks.
     */
    protected final void renderFixedItem(PoseStack poseStack, MultiBufferSource bufferSource, B blockEntity, ItemStack stack, int packedLight, int packedOverlay) {
        if (stack.isEmpty()) {
            return;
        }

        // Seed 0 keeps any randomised item model looking the same on every frame.
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, bufferSource, blockEntity.getLevel(), 0);
    }

    /** {@link #renderFixedItem(PoseStack, MultiBufferSource, BlockEntity, ItemStack, int, int)} after translating and scaling the pose. */
    protected final void renderFixedItem(PoseStack poseStack, MultiBufferSource bufferSource, B blockEntity, ItemStack stack, float x, float y, float z, float scale, int packedLight, int packedOverlay) {
        if (stack.isEmpty()) {
            return;
        }

        // Push and pop keep the translate and scale from leaking into whatever the caller draws
        // next with this pose stack.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.scale(scale, scale, scale);
        renderFixedItem(poseStack, bufferSource, blockEntity, stack, packedLight, packedOverlay);
        poseStack.popPose();
    }

    @Override
    public final void render(B blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (hasImmediateAdditions(blockEntity)) {
            // State is extracted only after the check passes, so blocks without additions pay no
            // per-frame extraction cost.
            S state = definition().state().apply(blockEntity);
            renderImmediateAdditions(poseStack, blockEntity, state, bufferSource, partialTick, packedLight, packedOverlay);
        }
    }
}
