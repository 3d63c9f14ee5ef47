/*
 * Gives GeoMultipartClientHooks.sendAttackHint the client at the start of each startAttack call,
 * before any of vanilla's attack handling in that method runs.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.client;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the attack cooldown when a click lands on a multipart part.
 */
@Mixin(Minecraft.class)
abstract class MinecraftMixin {
    /**
     * The return value is never touched here, so vanilla startAttack still runs in full after the
     * hint.
     */
    @Inject(method = "startAttack", at = @At("HEAD"))
    private void chaoslib$attackPart(CallbackInfoReturnable<Boolean> cir) {
        GeoMultipartClientHooks.sendAttackHint((Minecraft) (Object) this);
    }
}
