/*
 * Brackets every LivingEntity.tick with GeoMultipartEntityHooks.tickStart and tickEnd, and lets
 * the hooks answer hurt before vanilla applies damage. For a living entity the order is tickStart,
 * then EntityMixin's tickStartNonLiving, and the reverse at the end.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ticks the parts of living multipart entities and routes their damage to the part that was struck.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityMixin {
    /**
     * HEAD of the living tick, which runs before super.tick() and so before the Entity-level start
     * hook.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void chaoslib$startPartTick(CallbackInfo ci) {
        GeoMultipartEntityHooks.tickStart((LivingEntity) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void chaoslib$endPartTick(CallbackInfo ci) {
        GeoMultipartEntityHooks.tickEnd((LivingEntity) (Object) this);
    }

    /**
     * A present Optional cancels vanilla hurt and returns that boolean; an empty one lets vanilla
     * damage the entity itself.
     */
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void chaoslib$hurtPart(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        GeoMultipartEntityHooks.hurt((LivingEntity) (Object) this, source, amount).ifPresent(cir::setReturnValue);
    }
}
