/*
 * Replaces the entity hit result of ProjectileUtil's margin overload of getEntityHitResult with
 * GeoMultipartProjectileHooks.mergeEntityHitResult. The hook gets every input vanilla used
 * together with vanilla's own answer. Sources that are arrows return early with vanilla's result.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartProjectileHooks;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets projectile hit tests find multipart parts nearer than the entity vanilla found. Arrows are left to
 * {@link AbstractArrowMixin}, which tests parts with the arrow's own box.
 */
@Mixin(ProjectileUtil.class)
abstract class ProjectileUtilMixin {
    /**
     * Only the overload with a float margin is hooked; other getEntityHitResult overloads keep
     * their vanilla result.
     */
    @Inject(method = "getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;F)Lnet/minecraft/world/phys/EntityHitResult;",
            at = @At("RETURN"), cancellable = true)
    private static void chaoslib$hitParts(Level level, Entity source, Vec3 from, Vec3 to, AABB searchBox, Predicate<Entity> filter,
                                          float margin, CallbackInfoReturnable<EntityHitResult> cir) {
        // The test is on the source entity's type, so every AbstractArrow subclass, tridents
        // included, keeps vanilla's answer here.
        if (source instanceof AbstractArrow) return;
        // For any other source, the result is whatever the hook returns, given the same level,
        // segment, search box, filter and margin as vanilla plus vanilla's possibly null result.
        cir.setReturnValue(GeoMultipartProjectileHooks.mergeEntityHitResult(level, source, from, to, searchBox, filter, margin, cir.getReturnValue()));
    }
}
