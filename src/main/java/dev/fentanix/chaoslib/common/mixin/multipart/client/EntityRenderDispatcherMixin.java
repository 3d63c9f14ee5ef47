package dev.fentanix.chaoslib.common.mixin.multipart.client;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hides the root hitbox of multipart entities that ask for it in the debug hitbox view (F3+B); their parts show
 * instead.
 */
@Mixin(EntityRenderDispatcher.class)
abstract class EntityRenderDispatcherMixin {
    /**
     * Only the box read inside renderHitbox is swapped; every other use of the bounding box stays
     * vanilla. The real box is passed in so the hook has it to fall back on.
     */
    @Redirect(method = "renderHitbox", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getBoundingBox()Lnet/minecraft/world/phys/AABB;"))
    private static AABB chaoslib$rootDebugHitbox(Entity entity) {
        return GeoMultipartClientHooks.resolveRootDebugHitbox(entity, entity.getBoundingBox());
    }
}
