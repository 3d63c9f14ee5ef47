/*
 * Asks GeoMultipartEntityHooks.interact first whenever a mob is used. This is the same hook
 * EntityMixin uses, applied here to Mob's own interact.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes a use of a multipart mob to the part in view before the mob's own interaction.
 */
@Mixin(Mob.class)
abstract class MobMixin {
    /**
     * A present result cancels Mob.interact before any of Mob's own handling; an empty one leaves
     * it to run unchanged.
     */
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void chaoslib$interactWithPart(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        GeoMultipartEntityHooks.interact((Mob) (Object) this, player, hand).ifPresent(cir::setReturnValue);
    }
}
