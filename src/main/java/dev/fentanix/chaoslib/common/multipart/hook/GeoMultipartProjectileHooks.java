/*
 * Adds multipart part hits to projectile and ray entity hit tests. A search runs along the same
 * segment, and any multipart hit it returns replaces the vanilla hit. That replacing hit targets
 * the owner entity at the part's hit position. For projectiles, it also records which bone was
 * struck and at what game time.
 */
package dev.fentanix.chaoslib.common.multipart.hook;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.mixin.multipart.server.ProjectileEntityAccessor;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitResult;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartProjectileHitHintStore;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class GeoMultipartProjectileHooks {

    private GeoMultipartProjectileHooks() {}

    /**
     * For a Projectile source, the caller's predicate is replaced by canProjectileHit; for any
     * other source, the caller's predicate is used unchanged. In both cases, a part must also
     * accept being hit by the source.
     */
    public static EntityHitResult mergeEntityHitResult(Level world, Entity source, Vec3 from, Vec3 to, AABB searchBox,
                                                       Predicate<Entity> predicate, float margin,
                                                       EntityHitResult vanillaHit) {
        Predicate<Entity> entityFilter = source instanceof Projectile projectile
                ? candidate -> canProjectileHit(projectile, candidate)
                : predicate;

        return mergeHit(world, source, from, to, searchBox, entityFilter, margin, vanillaHit,
                part -> part.canBeHitByProjectile(source));
    }

    public static EntityHitResult mergeArrowHitResult(AbstractArrow arrow, Vec3 from, Vec3 to,
                                                      EntityHitResult vanillaHit,
                                                      IntOpenHashSet piercingIgnoreEntityIds) {
        // The box is stretched along the arrow's velocity and grown by 1 on every side. For
        // example, a velocity of (2,0,0) extends maxX by 2 before the inflate.
        AABB searchBox = arrow.getBoundingBox().expandTowards(arrow.getDeltaMovement()).inflate(1.0D);
        // Entities in the piercing ignore set are excluded; a null set excludes none. The margin
        // is fixed at 0.
        return mergeHit(arrow.level(), arrow, from, to, searchBox,
                candidate -> canProjectileHit(arrow, candidate)
                        && (piercingIgnoreEntityIds == null || !piercingIgnoreEntityIds.contains(candidate.getId())),
                0.0F, vanillaHit, part -> part.canBeHitByProjectile(arrow));
    }

    /**
     * Rejects dead candidates and the projectile itself. Riders that share a vehicle with the
     * owner are rejected only while the projectile has an owner and has not left it.
     */
    public static boolean canProjectileHit(Projectile projectile, Entity candidate) {
        if (!candidate.isAlive() || candidate == projectile) {
            return false;
        }

        Entity owner = projectile.getOwner();
        boolean leftOwner = ((ProjectileEntityAccessor) projectile).isLeftOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(candidate);
    }

    private static EntityHitResult mergeHit(Level world, Entity source, Vec3 from, Vec3 to, AABB searchBox,
                                            Predicate<Entity> entityFilter, float margin, EntityHitResult vanillaHit,
                                            Predicate<GeoEntityPart<?>> partFilter) {
        // The squared distance to the vanilla hit goes into the search; when there is no vanilla
        // hit, infinity is used.
        double vanillaDistanceSquared = vanillaHit != null
                ? from.distanceToSqr(vanillaHit.getLocation())
                : Double.POSITIVE_INFINITY;
        Optional<GeoMultipartHitResult> multipartHit = GeoMultipartServerHitHelper.findWorldHit(world, source, from, to,
                searchBox, entityFilter, vanillaDistanceSquared, margin, collisionHalfExtents(source), partFilter);
        if (multipartHit.isEmpty()) {
            return vanillaHit;
        }

        GeoEntityPart<?> part = multipartHit.get().part();
        // Only Projectile sources record a hit hint, keyed with the owner, the tracked bone name
        // and the current game time.
        if (source instanceof Projectile projectile) {
            GeoMultipartProjectileHitHintStore.put(projectile, part.getOwner(),
                    part.getTrackedBoneName(), world.getGameTime());
        }
        return new EntityHitResult(part.getOwner(), multipartHit.get().hitPos());
    }

    /**
     * Half the size of the source's bounding box on each axis. For example, a 0.5-wide cube gives
     * (0.25, 0.25, 0.25).
     */
    private static Vec3 collisionHalfExtents(Entity entity) {
        AABB box = entity.getBoundingBox();
        return new Vec3(
                (box.maxX - box.minX) * 0.5D,
                (box.maxY - box.minY) * 0.5D,
                (box.maxZ - box.minZ) * 0.5D
        );
    }
}
