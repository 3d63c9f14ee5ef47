package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_1799;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_827;

/**
 * Retained renderer for a single block entity. The immediate render call only dispatches
 * dynamic additions that cannot enter the retained population.
 *
 * @param <B> the block entity type
 * @param <S> authored frozen state
 */
@ClientOnly
public abstract class ChaosRetainedBlockEntityRenderer<B extends class_2586, S> extends ChaosRetainedRenderer<B, S>
        implements class_827<B> {
    /** Declares whether the dynamic additions pass should dispatch for this instance. */
    public boolean hasImmediateAdditions(B blockEntity) {
        // Off by default, so the immediate render call does nothing unless a subclass opts in.
        return false;
    }

    /** Issues immediate geometry for dynamic additions that cannot enter the fixed population. */
    protected void renderImmediateAdditions(
            class_4587 poseStack,
            B blockEntity,
            S state,
            class_4597 bufferSource,
            float partialTick,
            int packedLight,
            int packedOverlay) {
    }

    /** Renders a static item in the fixed item-display context. */
    protected final void renderFixedItem(class_4587 poseStack, class_4597 bufferSource, B blockEntity, class_1799 stack,
            int packedLight, int packedOverlay) {
        // Empty stacks draw nothing and are skipped.
        if (stack.method_7960()) return;
        class_310.method_1551().method_1480().method_23178(stack, class_811.field_4319, packedLight, packedOverlay,
                poseStack, bufferSource, blockEntity.method_10997(), 0);
    }

    /** Scoped variant for block-entity-local offsets. */
    protected final void renderFixedItem(class_4587 poseStack, class_4597 bufferSource, B blockEntity, class_1799 stack,
            float x, float y, float z, float scale, int packedLight, int packedOverlay) {
        // Returning before the push keeps the pose stack balanced for empty stacks.
        if (stack.method_7960()) return;
        // The push/pop pair scopes the offset and scale to this item. Because the translation
        // comes first, the offset is in unscaled local units: x=0.5 with scale 0.5 places a
        // half-size item half a block over.
        poseStack.method_22903();
        poseStack.method_46416(x, y, z);
        poseStack.method_22905(scale, scale, scale);
        renderFixedItem(poseStack, bufferSource, blockEntity, stack, packedLight, packedOverlay);
        poseStack.method_22909();
    }

    /**
     * Final, so the retained population is never drawn from this override; only dynamic additions
     * dispatch here.
     */
    @Override
    public final void method_3569(B blockEntity, float partialTick, class_4587 poseStack, class_4597 bufferSource,
            int packedLight, int packedOverlay) {
        // Checking first means the state selector runs only for instances that have additions.
        if (hasImmediateAdditions(blockEntity)) {
            S state = definition().state().apply(blockEntity);
            renderImmediateAdditions(poseStack, blockEntity, state, bufferSource, partialTick, packedLight, packedOverlay);
        }
    }
}
