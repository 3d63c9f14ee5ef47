/*
 * Replaces the result of an arrow's findHitEntity with the one
 * GeoMultipartProjectileHooks.mergeArrowHitResult builds. The hook receives the arrow, the segment
 * it travels this step, vanilla's result and the arrow's pierced entity ids.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartProjectileHooks;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets arrows hit multipart parts nearer than the entity vanilla found, skipping entities they already pierced.
 */
@Mixin(AbstractArrow.class)
abstract class AbstractArrowMixin {
    /**
     * Ids of entities this arrow already passed through; it may be null and is handed to the hook
     * as is.
     */
    @Shadow
    @Nullable
    private IntOpenHashSet piercingIgnoreEntityIds;

    @Inject(method = "findHitEntity", at = @At("RETURN"), cancellable = true)
    private void chaoslib$hitParts(Vec3 from, Vec3 to, CallbackInfoReturnable<EntityHitResult> cir) {
        // The return is always overwritten, so whatever the hook gives back, null included,
        // becomes the arrow's hit for this step.
        cir.setReturnValue(GeoMultipartProjectileHooks.mergeArrowHitResult((AbstractArrow) (Object) this, from, to,
                cir.getReturnValue(), piercingIgnoreEntityIds));
    }
}
