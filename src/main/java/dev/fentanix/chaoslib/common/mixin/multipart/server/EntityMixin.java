/*
 * Hooks multipart handling into vanilla Entity at several points. Movement gets extra collision
 * shapes and a second clipping pass plus a slope step. Push can be cancelled, and each setId is
 * followed by part id assignment. Interact and interactAt can be answered by a part before vanilla
 * runs. Every tick is bracketed by a start hook and an end hook, and client removal calls
 * onClientRemoval first. All work is delegated to static methods of GeoMultipartEntityHooks; this
 * class keeps no state.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets multipart parts take part in entity movement, pushing, interaction, id assignment and ticking.
 */
@Mixin(Entity.class)
abstract class EntityMixin {
    /**
     * Wraps vanilla's entity-collision query inside collide. The shapes vanilla found are passed
     * on with the entity and search box, and collide then clips movement against the list the hook
     * returns.
     */
    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntityCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"))
    private List<VoxelShape> chaoslib$addPartShapes(Level level, Entity entity, AABB searchBox) {
        return GeoMultipartEntityHooks.collectCollisionShapes(entity, searchBox, level.getEntityCollisions(entity, searchBox));
    }

    /**
     * Two passes follow vanilla's collide. First, the movement vanilla allowed is clipped again
     * against parts. Then resolveSlopeAscent gets both the requested and the clipped movement, so
     * the slope step always sees motion that was already clipped.
     */
    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void chaoslib$collideWithParts(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        Vec3 clipped = GeoMultipartEntityHooks.collide(self.level(), self, self.getBoundingBox(), cir.getReturnValue());
        cir.setReturnValue(GeoMultipartEntityHooks.resolveSlopeAscent(self, movement, clipped));
    }

    /**
     * Cancelling at HEAD skips the whole vanilla push, so neither entity is moved by it when the
     * hook says to skip.
     */
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void chaoslib$skipRootPush(Entity other, CallbackInfo ci) {
        if (GeoMultipartEntityHooks.shouldSkipRootPush((Entity) (Object) this, other)) {
            ci.cancel();
        }
    }

    /**
     * At TAIL the new id is already stored on the entity, so part ids are assigned again each time
     * setId runs.
     */
    @Inject(method = "setId", at = @At("TAIL"))
    private void chaoslib$assignPartIds(int id, CallbackInfo ci) {
        GeoMultipartEntityHooks.assignPartIds((Entity) (Object) this, id);
    }

    /**
     * A present Optional cancels vanilla interact and becomes its answer; an empty one lets
     * vanilla handle the click.
     */
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void chaoslib$interactWithPart(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        GeoMultipartEntityHooks.interact((Entity) (Object) this, player, hand).ifPresent(cir::setReturnValue);
    }

    /**
     * Same rule as interact: a present result cancels vanilla interactAt, and an empty one leaves
     * it to run.
     */
    @Inject(method = "interactAt", at = @At("HEAD"), cancellable = true)
    private void chaoslib$interactAtPart(Player player, Vec3 hitPos, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        GeoMultipartEntityHooks.interactAt((Entity) (Object) this, player, hitPos, hand).ifPresent(cir::setReturnValue);
    }

    /**
     * LivingEntity.tick calls super.tick(), so for a living entity these two hooks run nested
     * inside LivingEntityMixin's tickStart and tickEnd.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void chaoslib$startPartTick(CallbackInfo ci) {
        GeoMultipartEntityHooks.tickStartNonLiving((Entity) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void chaoslib$endPartTick(CallbackInfo ci) {
        GeoMultipartEntityHooks.tickEndNonLiving((Entity) (Object) this);
    }

    /**
     * Runs before vanilla's own client removal handling, while the entity is still intact.
     */
    @Inject(method = "onClientRemoval", at = @At("HEAD"))
    private void chaoslib$forgetParts(CallbackInfo ci) {
        GeoMultipartEntityHooks.onClientRemoval((Entity) (Object) this);
    }
}
