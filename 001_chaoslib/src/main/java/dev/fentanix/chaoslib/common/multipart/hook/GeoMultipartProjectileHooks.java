/*
 * Merges multipart part hits into projectile and arrow entity raycasts. When a part is found, the
 * vanilla hit is replaced by a hit on the part's owner at the part's hit position. Both public
 * merge methods funnel into mergeHit, which passes the vanilla hit's squared distance and the half
 * extents of the source's bounding box to GeoMultipartServerHitHelper.findWorldHit. When the
 * source is a class_1676, the struck owner, its tracked bone name and the world's method_8510
 * value are also stored in GeoMultipartProjectileHitHintStore.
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

import net.minecraft.class_1297;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3966;

public final class GeoMultipartProjectileHooks {
    private GeoMultipartProjectileHooks() {
    }

    /**
     * For class_1676 sources, canProjectileHit replaces the caller's predicate instead of being
     * combined with it; other sources keep the given predicate. A part must also accept the source
     * through canBeHitByProjectile.
     */
    public static class_3966 mergeEntityHitResult(class_1937 world, class_1297 source, class_243 from, class_243 to,
                                                  class_238 searchBox, Predicate<class_1297> predicate,
                                                  float margin, class_3966 vanillaHit) {
        Predicate<class_1297> entityFilter = source instanceof class_1676 projectile
                ? candidate -> canProjectileHit(projectile, candidate)
                : predicate;
        return mergeHit(world, source, from, to, searchBox, entityFilter, margin, vanillaHit,
                part -> part.canBeHitByProjectile(source));
    }

    public static class_3966 mergeArrowHitResult(class_1665 arrow,
                                                 class_243 from,
                                                 class_243 to,
                                                 class_3966 vanillaHit,
                                                 IntOpenHashSet piercingIgnoreEntityIds) {
        // The search box is the arrow's box stretched by its method_18798 velocity and grown by
        // 1.0 on every side; the margin passed below is 0.0.
        class_238 searchBox = arrow.method_5829().method_18804(arrow.method_18798()).method_1014(1.0D);
        // Candidates whose method_5628 id is in piercingIgnoreEntityIds are excluded; a null set
        // excludes none.
        return mergeHit(arrow.method_37908(), arrow, from, to, searchBox,
                candidate -> canProjectileHit(arrow, candidate)
                        && (piercingIgnoreEntityIds == null
                        || !piercingIgnoreEntityIds.contains(candidate.method_5628())),
                0.0F, vanillaHit, part -> part.canBeHitByProjectile(arrow));
    }

    /**
     * Rejects a candidate that fails method_5805 or is the projectile itself. Otherwise the hit is
     * allowed when there is no owner, when the accessor reports isLeftOwner, or when the owner's
     * method_5794 check against the candidate is false.
     */
    public static boolean canProjectileHit(class_1676 projectile, class_1297 candidate) {
        if (!candidate.method_5805() || candidate == projectile) {
            return false;
        }

        class_1297 owner = projectile.method_24921();
        boolean leftOwner = ((ProjectileEntityAccessor) projectile).isLeftOwner();

        return owner == null || leftOwner || !owner.method_5794(candidate);
    }

    private static class_3966 mergeHit(class_1937 world, class_1297 source, class_243 from, class_243 to,
                                       class_238 searchBox, Predicate<class_1297> entityFilter,
                                       float margin, class_3966 vanillaHit,
                                       Predicate<GeoEntityPart<?>> partFilter) {
        // Squared distance from the start to the vanilla hit, handed to findWorldHit: a vanilla
        // hit 3 blocks away gives 9, and with no vanilla hit the value is positive infinity.
        double vanillaDistanceSquared = vanillaHit != null
                ? from.method_1025(vanillaHit.method_17784())
                : Double.POSITIVE_INFINITY;
        Optional<GeoMultipartHitResult> multipartHit = GeoMultipartServerHitHelper.findWorldHit(
                world,
                source,
                from,
                to,
                searchBox,
                entityFilter,
                vanillaDistanceSquared,
                margin,
                collisionHalfExtents(source),
                partFilter
        );

        // An empty multipart result leaves vanillaHit, which may be null, as the answer.
        if (multipartHit.isEmpty()) {
            return vanillaHit;
        }

        GeoEntityPart<?> part = multipartHit.get().part();

        // Only class_1676 sources record a hint.
        if (source instanceof class_1676 projectile) {
            GeoMultipartProjectileHitHintStore.put(
                    projectile,
                    part.getOwner(),
                    part.getTrackedBoneName(),
                    world.method_8510()
            );
        }

        // The merged result names the part's owner, not the part, at the part's hit position.
        return new class_3966(part.getOwner(), multipartHit.get().hitPos());
    }

    /**
     * Half of each side of the source's own box: a box 0.5 wide, 0.5 tall and 0.5 deep gives
     * (0.25, 0.25, 0.25).
     */
    private static class_243 collisionHalfExtents(class_1297 entity) {
        class_238 box = entity.method_5829();
        return new class_243(
                (box.field_1320 - box.field_1323) * 0.5D,
                (box.field_1325 - box.field_1322) * 0.5D,
                (box.field_1324 - box.field_1321) * 0.5D
        );
    }
}
