/*
 * Adds multipart handling to three parts of Player. Each vanilla attack is bracketed by
 * beginAttack and endAttack. A pose fit that vanilla allowed is checked again against parts. The
 * edge back-off result is passed through the hooks. No state lives here; it is all in
 * GeoMultipartEntityHooks.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks melee attacks for part damage, and makes pose changes and sneaking see multipart parts.
 */
@Mixin(Player.class)
abstract class PlayerMixin {
    /**
     * beginAttack at HEAD and endAttack at RETURN bracket the whole vanilla attack; endAttack
     * takes no argument and relies on whatever beginAttack set up.
     */
    @Inject(method = "attack", at = @At("HEAD"))
    private void chaoslib$beginAttack(Entity target, CallbackInfo ci) {
        GeoMultipartEntityHooks.beginAttack((Player) (Object) this);
    }

    @Inject(method = "attack", at = @At("RETURN"))
    private void chaoslib$endAttack(Entity target, CallbackInfo ci) {
        GeoMultipartEntityHooks.endAttack();
    }

    /**
     * Only a true vanilla answer is checked again, so a pose vanilla refused stays refused.
     */
    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("RETURN"), cancellable = true)
    private void chaoslib$fitAmongParts(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        Player self = (Player) (Object) this;
        if (cir.getReturnValue()) {
            // The box comes from the pose's dimensions at the player's position, shrunk by 1.0E-7
            // on every side so that surfaces that only touch do not count. Example: a width of 0.6
            // becomes 0.5999998.
            cir.setReturnValue(GeoMultipartEntityHooks.noCollisionForPlayerPose(self.level(), self,
                    self.getDimensions(pose).makeBoundingBox(self.position()).deflate(1.0E-7)));
        }
    }

    /**
     * Every return of maybeBackOffFromEdge goes through backOffFromEdge, which receives the
     * movement vanilla already trimmed, not the original movement.
     */
    @Inject(method = "maybeBackOffFromEdge", at = @At("RETURN"), cancellable = true)
    private void chaoslib$stayOnParts(Vec3 movement, MoverType type, CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(GeoMultipartEntityHooks.backOffFromEdge((Player) (Object) this, cir.getReturnValue()));
    }
}
