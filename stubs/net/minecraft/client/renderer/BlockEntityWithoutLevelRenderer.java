// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's mixin is applied
// as it would be: the item of a retained block is drawn by ChaosLib's retained item renderer. The game's own special
// items (chests, shields, tridents) are not rebuilt.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.api.renderer.item.ChaosRetainedItemRenderer;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearanceRegistry;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws items whose model is {@code builtin/entity}. */
public class BlockEntityWithoutLevelRenderer {
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof ChaosRetainedBlock retainedBlock) {
            ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(retainedBlock, blockItem.getBlock(), blockItem.getBlock().defaultBlockState());
            if (appearance != null) {
                ChaosRetainedItemRenderer.render(appearance, pose, buffer, light, overlay);
            }
        }
    }
}
