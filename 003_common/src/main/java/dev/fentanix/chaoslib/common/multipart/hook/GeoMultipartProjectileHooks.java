/*
 * Folds multipart part hits into the entity hit results of vanilla raycasts and arrow traces. Both
 * public merge methods build an entity filter and a part filter and then share mergeHit. mergeHit
 * asks the server hit helper for a part hit nearer than the vanilla hit. If one is found, mergeHit
 * reports it as a hit on the part's owning entity at the part's hit position. When the caster is a
 * projectile, the struck part's owner, bone name and the level's game time are also put in the
 * projectile hit hint store.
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
    private GeoMultipartProjectileHooks() {
    }

    /**
     * Merges a closer multipart part hit into the result of a vanilla entity
     * raycast.
     */
    public static EntityHitResult mergeEntityHitResult(
        Level world,
        Entity owner,
        Vec3 start,
        Vec3 end,
        AABB searchBox,
        Predicate<Entity> predicate,
        float margin,
        EntityHitResult vanillaHit
    ) {
        // For projectiles the caller's predicate is replaced, not combined, by the rules in
        // canProjectileHit.
        Predicate<Entity> filter = owner instanceof Projectile projectile
            ? candidate -> canProjectileHit(projectile, candidate)
            : predicate;

        return mergeHit(
            world,
            owner,
            start,
            end,
            searchBox,
            filter,
            margin,
            vanillaHit,
            part -> part.canBeHitByProjectile(owner)
        );
    }

    public static EntityHitResult mergeArrowHitResult(
        AbstractArrow arrow,
        Vec3 start,
        Vec3 end,
        EntityHitResult vanillaHit,
        IntOpenHashSet piercedEntityIds
    ) {
        AABB searchBox = arrow.m_20191_().m_82369_(arrow.m_20184_()).m_82400_(1.0D);
        // Candidates whose IDs are already in the pierced set are skipped, so one arrow does not
        // hit the same entity twice; a null set turns this check off, and the margin is zero.
        return mergeHit(
            arrow.m_9236_(),
            arrow,
            start,
            end,
            searchBox,
            candidate -> canProjectileHit(arrow, candidate)
                && (piercedEntityIds == null || !piercedEntityIds.contains(candidate.m_19879_())),
            0.0F,
            vanillaHit,
            part -> part.canBeHitByProjectile(arrow)
        );
    }

    /**
     * Rejects the projectile itself and candidates that fail the first check on the candidate.
     * Otherwise a hit is allowed when the projectile has no owner, when it has left its owner, or
     * when the owner's check against the candidate fails.
     */
    public static boolean canProjectileHit(Projectile projectile, Entity candidate) {
        if (!candidate.m_6084_() || candidate == projectile) {
            return false;
        }

        Entity projectileOwner = projectile.m_19749_();
        boolean leftOwner = ((ProjectileEntityAccessor) projectile).isLeftOwner();
        return projectileOwner == null
            || leftOwner
            || !projectileOwner.m_20365_(candidate);
    }

    private static EntityHitResult mergeHit(
        Level world,
        Entity owner,
        Vec3 start,
        Vec3 end,
        AABB searchBox,
        Predicate<Entity> predicate,
        float margin,
        EntityHitResult vanillaHit,
        Predicate<GeoEntityPart<?>> partPredicate
    ) {
        // With no vanilla hit the limit is infinite, so any part hit along the segment can win;
        // otherwise only part hits closer than the squared distance to the vanilla hit position
        // count.
        double vanillaDistanceSq = vanillaHit != null
            ? start.m_82557_(vanillaHit.m_82450_())
            : Double.POSITIVE_INFINITY;
        Optional<GeoMultipartHitResult> multipartHit = GeoMultipartServerHitHelper.findWorldHit(
            world,
            owner,
            start,
            end,
            searchBox,
            predicate,
            vanillaDistanceSq,
            margin,
            collisionHalfExtents(owner),
            partPredicate
        );
        // With no closer part hit, the vanilla result, possibly null, is returned unchanged.
        if (multipartHit.isEmpty()) {
            return vanillaHit;
        }

        GeoEntityPart<?> part = multipartHit.get().part();
        if (owner instanceof Projectile projectile) {
            GeoMultipartProjectileHitHintStore.put(projectile, part.getOwner(), part.getTrackedBoneName(), world.m_46467_());
        }
        // The result names the owning entity rather than the part, so later hit handling acts on
        // the whole multipart entity.
        return new EntityHitResult(part.getOwner(), multipartHit.get().hitPos());
    }

    /**
     * Half of each side of the caster's box, passed to the hit search as its size; for example, a
     * 0.5 by 0.5 by 0.5 box gives (0.25, 0.25, 0.25).
     */
    private static Vec3 collisionHalfExtents(Entity entity) {
        AABB box = entity.m_20191_();
        return new Vec3(
            (box.f_82291_ - box.f_82288_) * 0.5D,
            (box.f_82292_ - box.f_82289_) * 0.5D,
            (box.f_82293_ - box.f_82290_) * 0.5D
        );
    }
}
