/*
 * Fabric implementation of the static-model service, mostly by delegation. Frozen rendering gets a
 * new GeoBlockFrozenRenderHelper on each call, and cache clearing goes to StaticGeoModelBaker.
 * Wrapping puts a StaticGeoBakedModel inside FabricStaticGeoBakedModel so Fabric's renderer can
 * emit its per-layer quads.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.api.animatable.GeoBlockEntity;
import dev.fentanix.chaoslib.client.model.baked.StaticGeoModelBaker;
import dev.fentanix.chaoslib.model.baked.StaticGeoBakedModel;
import dev.fentanix.chaoslib.platform.fabric.model.FabricStaticGeoBakedModel;
import dev.fentanix.chaoslib.platform.render.GeoFrozenRenderSupport;
import dev.fentanix.chaoslib.platform.services.StaticModelHelper;
import dev.fentanix.chaoslib.renderer.block.GeoBlockFrozenRenderHelper;

import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4696;
import net.minecraft.class_5819;

public final class FabricStaticModelHelper implements StaticModelHelper {

    @Override
    public <T extends class_2586 & GeoBlockEntity> GeoFrozenRenderSupport<T> createFrozenRenderSupport() {
        return new GeoBlockFrozenRenderHelper<>();
    }

    @Override
    public void clearStaticRenderCaches() {
        StaticGeoModelBaker.clearBakeCache();
    }

    @Override
    public void requestModelDataUpdate(class_2586 blockEntity) {
        // Does nothing unless the block entity has a level and that level passes method_8608. It
        // also does nothing while the client's field_1769 is still null.
        if (blockEntity.method_10997() != null && blockEntity.method_10997().method_8608()) {
            class_310 client = class_310.method_1551();
            if (client.field_1769 != null) {
                // The same position is passed as both corners, so the range covers exactly the one
                // block the entity occupies.
                client.field_1769.method_18146(
                        blockEntity.method_11016().method_10263(), blockEntity.method_11016().method_10264(), blockEntity.method_11016().method_10260(),
                        blockEntity.method_11016().method_10263(), blockEntity.method_11016().method_10264(), blockEntity.method_11016().method_10260());
            }
        }
    }

    @Override
    public class_1087 wrapStaticModel(StaticGeoBakedModel model) {
        return new FabricStaticGeoBakedModel(model);
    }

    @Override
    public void renderStaticModel(class_4587 poseStack, class_4597 bufferSource, class_2680 state, class_1087 model, class_5819 random, int packedLight, int packedOverlay) {
        // The buffer layer is chosen from the block state, not from the model. The three 1.0F
        // values are neutral colour multipliers, so the quads are left untinted.
        class_1921 layer = class_4696.method_23679(state);
        class_4588 consumer = bufferSource.getBuffer(layer);
        class_310.method_1551().method_1541().method_3350().method_3367(
                poseStack.method_23760(), consumer, state, model,
                1.0F, 1.0F, 1.0F,
                packedLight, packedOverlay
        );
    }
}
