// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's EntityViewMixin
// overwrites noCollision; without a mixin runtime, the overwritten body is written here as the mixin makes it.
package net.minecraft.world.level;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A view of what collides: blocks and entities. */
public interface CollisionGetter {
    List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box);

    Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box);

    /** Whether {@code box} is free of blocks, colliding entities and multipart parts (as overwritten by EntityViewMixin). */
    default boolean noCollision(Entity entity, AABB box) {
        return GeoMultipartEntityHooks.noCollision(this, entity, box);
    }
}
