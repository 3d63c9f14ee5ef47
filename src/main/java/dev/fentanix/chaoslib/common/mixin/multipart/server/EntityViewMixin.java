package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Routes vanilla no-collision checks through the multipart hooks.
 */
@Mixin(CollisionGetter.class)
public interface EntityViewMixin {
    /**
     * @reason Lets multipart hooks take part in vanilla collision checks.
     */
    @Overwrite
    default boolean noCollision(Entity entity, AABB box) {
        // The overwrite replaces the default body, so every noCollision call on any
        // CollisionGetter goes through the multipart hooks.
        CollisionGetter view = (CollisionGetter) this;
        return GeoMultipartEntityHooks.noCollision(view, entity, box);
    }
}
