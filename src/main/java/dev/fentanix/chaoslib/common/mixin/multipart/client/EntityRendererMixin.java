/*
 * Widens the vanilla visibility test for entity renderers. The vanilla answer is kept when it is
 * true. A false answer is turned into true when GeoMultipartClientHooks.shouldForceRender agrees
 * for the camera position.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.client;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps rendering multipart entities whose parts reach into view while their root box is culled.
 */
@Mixin(EntityRenderer.class)
abstract class EntityRendererMixin {
    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private void chaoslib$renderParts(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ,
                                      CallbackInfoReturnable<Boolean> cir) {
        // The hook is asked only after vanilla says no. Entities vanilla already renders skip the
        // part check, and this hook can never hide an entity that vanilla shows.
        if (!cir.getReturnValue() && GeoMultipartClientHooks.shouldForceRender(entity, cameraX, cameraY, cameraZ)) {
            cir.setReturnValue(true);
        }
    }
}
