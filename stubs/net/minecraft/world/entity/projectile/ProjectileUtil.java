// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's mixin is applied as it
// would be: at the return, the nearest multipart part hit replaces a farther (or no) entity hit; arrows are left to
// their own hook in AbstractArrow.findHitEntity.
package net.minecraft.world.entity.projectile;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartProjectileHooks;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB searchBox, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, searchBox, filter, 0.3F);
    }

    /** The entity whose box, grown by {@code margin}, the segment enters first. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB searchBox, Predicate<Entity> filter, float margin) {
        double nearest = Double.MAX_VALUE;
        EntityHitResult hit = null;
        for (Entity entity : level.getEntities(projectile, searchBox, filter)) {
            Optional<Vec3> clip = entity.getBoundingBox().inflate(margin).clip(from, to);
            if (clip.isPresent() && from.distanceToSqr(clip.get()) < nearest) {
                nearest = from.distanceToSqr(clip.get());
                hit = new EntityHitResult(entity, clip.get());
            }
        }
        if (projectile instanceof AbstractArrow) return hit;
        return GeoMultipartProjectileHooks.mergeEntityHitResult(level, projectile, from, to, searchBox, filter, margin, hit);
    }
}
