/*
 * Takes over item rendering for block items whose block is a ChaosRetainedBlock. It checks at the
 * start of the vanilla item renderer, resolves the block's retained appearance, draws it with the
 * retained item renderer and cancels the vanilla call. Any other item, or a retained block with no
 * resolved appearance, falls through to normal vanilla rendering.
 */
package dev.fentanix.chaoslib.common.mixin.render.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.api.renderer.item.ChaosRetainedItemRenderer;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearanceRegistry;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes {@link ChaosRetainedBlock} item rendering to the retained item pipeline.
 */
@Mixin(BlockEntityWithoutLevelRenderer.class)
abstract class ChaosRetainedItemRendererMixin {

    @Inject(method = "renderByItem", at = @At("HEAD"), cancellable = true)
    private void chaosRenderVolumeBlockItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // The pattern matches bind blockItem and retainedBlock; anything that is not a block item
        // wrapping a retained block returns early and is rendered by vanilla.
        if (!(stack.getItem() instanceof BlockItem blockItem) || !(blockItem.getBlock() instanceof ChaosRetainedBlock retainedBlock)) return;

        // Items carry no placed state, so the block's default state is used to pick the
        // appearance.
        ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(retainedBlock, blockItem.getBlock(), blockItem.getBlock().defaultBlockState());
        // A null appearance leaves ci uncancelled, so vanilla renders the item as usual.
        if (appearance == null) return;

        ChaosRetainedItemRenderer.render(appearance, pose, buffer, light, overlay);
        // Cancelling after the retained draw stops vanilla from also rendering the same item.
        ci.cancel();
    }
}
