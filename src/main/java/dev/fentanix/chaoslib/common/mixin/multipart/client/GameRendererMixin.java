/*
 * After GameRenderer.pick has finished computing the vanilla crosshair target, passes the client
 * and the partial tick to GeoMultipartClientHooks.updatePickTarget.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.client;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the crosshair target multipart parts, which are not pickable entities themselves.
 */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
    /**
     * The client instance, passed to the static hook because the hook has no other way to reach
     * it.
     */
    @Shadow
    @Final
    Minecraft minecraft;

    /**
     * TAIL ordering means the hook runs only once vanilla's pick for this frame is complete.
     */
    @Inject(method = "pick", at = @At("TAIL"))
    private void chaoslib$pickParts(float partialTick, CallbackInfo ci) {
        GeoMultipartClientHooks.updatePickTarget(minecraft, partialTick);
    }
}
