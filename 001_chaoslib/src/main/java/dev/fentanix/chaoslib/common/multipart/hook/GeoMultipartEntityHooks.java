/*
 * Static entry points through which entity movement, collision queries, ticking, damage,
 * interaction, part id assignment, client removal and pushing consult multipart logic, mostly by
 * forwarding to the collision solver, the server hit helper and the use and damage dispatchers.
 * Hooks that receive a vanilla result either fold it into their answer or return an Optional,
 * where empty leaves the decision to the caller. Tick hooks call onMultipartTickStart and
 * onMultipartTickEnd on GeoMultipartEntity instances, and the NonLiving variants skip every
 * class_1309 instance. beginAttack and endAttack bracket an attack through
 * GeoMultipartAttackStrength, which holds the state between the two calls.
 */
package dev.fentanix.chaoslib.common.multipart.hook;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionShapes;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionSolver;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartAttackStrength;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartDamageDispatcher;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartUseDispatcher;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartManagerStore;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1941;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;

public final class GeoMultipartEntityHooks {
    private GeoMultipartEntityHooks() {
    }

    /**
     * Passes the box and the movement already resolved by the caller to the server hit helper,
     * which produces the final movement vector.
     */
    public static class_243 collide(class_1941 world, class_1297 entity, class_238 box, class_243 resolvedMovement) {
        return GeoMultipartServerHitHelper.adjustMovementForMultipartCollisions(world, entity, box, resolvedMovement);
    }

    /**
     * Uses the entity's own world from method_37908 rather than a passed-in world, and hands the
     * vanilla shapes to appendCollisionShapes, whose list is returned.
     */
    public static List<class_265> collectCollisionShapes(class_1297 entity, class_238 searchBox, List<class_265> vanillaShapes) {
        return GeoMultipartCollisionShapes.appendCollisionShapes(entity.method_37908(), entity, searchBox, vanillaShapes);
    }

    public static class_243 resolveSlopeAscent(class_1297 entity, class_243 desiredMovement, class_243 resolvedMovement) {
        return GeoMultipartCollisionSolver.resolveSlopeAscent(entity, desiredMovement, resolvedMovement);
    }

    /**
     * This overload leaves the whole emptiness test to isSpaceEmptyIncludingMultipart; the
     * four-argument overload below instead takes a vanilla result the caller has already computed.
     */
    public static boolean noCollision(class_1941 world, class_1297 entity, class_238 box) {
        return GeoMultipartServerHitHelper.isSpaceEmptyIncludingMultipart(world, entity, box);
    }

    /**
     * Short-circuits on a false vanillaResult, so the multipart collision check runs only when
     * vanilla found the box empty.
     */
    public static boolean noCollision(class_1941 world, class_1297 entity, class_238 box, boolean vanillaResult) {
        return vanillaResult && !GeoMultipartServerHitHelper.hasMultipartCollision(world, entity, box);
    }

    public static boolean noCollisionForPlayerPose(class_1941 world, class_1297 entity, class_238 box) {
        return GeoMultipartServerHitHelper.isSpaceEmptyForPlayerPose(world, entity, box);
    }

    /**
     * Clips sneaking movement against multipart surfaces, using the entity's current bounding box
     * from method_5829 and its own world.
     */
    public static class_243 backOffFromEdge(class_1297 entity, class_243 movement) {
        return GeoMultipartServerHitHelper.clipMovementForMultipartSneaking(
                entity.method_37908(),
                entity,
                entity.method_5829(),
                movement
        );
    }

    public static void tickStart(class_1297 entity) {
        if (entity instanceof GeoMultipartEntity multipart) {
            multipart.onMultipartTickStart();
        }
    }

    /**
     * After the tick-end callback, an entity whose field_6012 is 1 or less also has its previous
     * part positions reset; every later tick skips the reset.
     */
    public static void tickEnd(class_1297 entity) {
        if (entity instanceof GeoMultipartEntity multipart) {
            multipart.onMultipartTickEnd();

            if (entity.field_6012 <= 1) {
                multipart.resetMultipartPreviousPartPositions();
            }
        }
    }

    public static void tickStartNonLiving(class_1297 entity) {
        if (!(entity instanceof class_1309)) {
            tickStart(entity);
        }
    }

    public static void tickEndNonLiving(class_1297 entity) {
        if (!(entity instanceof class_1309)) {
            tickEnd(entity);
        }
    }

    /**
     * Returns empty when field_9236 is true on the entity's world, when the damage dispatcher is
     * already inside a dispatch, or when the entity is not both a class_1309 and a
     * GeoMultipartEntity. The reentrancy check keeps a dispatch that calls back into hurt from
     * being routed a second time.
     */
    public static Optional<Boolean> hurt(class_1297 entity, class_1282 source, float amount) {
        if (entity.method_37908().field_9236
                || GeoMultipartDamageDispatcher.isReentrant()
                || !(entity instanceof class_1309 livingEntity)
                || !(entity instanceof GeoMultipartEntity)) {
            return Optional.empty();
        }

        // The instanceof tests above guarantee the intersection cast succeeds.
        return GeoMultipartDamageDispatcher.dispatch((class_1297 & GeoMultipartEntity) livingEntity, source, amount);
    }

    /**
     * Both interact overloads share isInteractableMultipart, so use dispatch is skipped while a
     * dispatch is already running.
     */
    public static Optional<class_1269> interact(class_1297 entity, class_1657 player, class_1268 hand) {
        if (!isInteractableMultipart(entity)) {
            return Optional.empty();
        }

        return GeoMultipartUseDispatcher.dispatch((class_1297 & GeoMultipartEntity) entity, player, hand);
    }

    /**
     * Passes hitPos to the four-argument dispatch overload; otherwise it behaves the same as
     * interact.
     */
    public static Optional<class_1269> interactAt(class_1297 entity, class_1657 player, class_243 hitPos, class_1268 hand) {
        if (!isInteractableMultipart(entity)) {
            return Optional.empty();
        }

        return GeoMultipartUseDispatcher.dispatch((class_1297 & GeoMultipartEntity) entity, player, hand, hitPos);
    }

    /**
     * Passes entityId to assignMultipartPartIds; entities that do not implement GeoMultipartEntity
     * are ignored.
     */
    public static void assignPartIds(class_1297 entity, int entityId) {
        if (entity instanceof GeoMultipartEntity multipart) {
            multipart.assignMultipartPartIds(entityId);
        }
    }

    /**
     * Removes the entity from GeoMultipartManagerStore, whose snapshot the navigation hook checks
     * before searching a world.
     */
    public static void onClientRemoval(class_1297 entity) {
        if (entity instanceof GeoMultipartEntity multipart) {
            GeoMultipartManagerStore.remove(multipart);
        }
    }

    /**
     * Returns false at once when neither entity is a GeoMultipartEntity; otherwise it checks both
     * directions, so the push is skipped if either side suppresses it.
     */
    public static boolean shouldSkipRootPush(class_1297 source, class_1297 target) {
        if (!(source instanceof GeoMultipartEntity) && !(target instanceof GeoMultipartEntity)) {
            return false;
        }

        return suppressesRootPush(source, target) || suppressesRootPush(target, source);
    }

    public static void beginAttack(class_1657 player) {
        GeoMultipartAttackStrength.begin(player);
    }

    public static void endAttack() {
        GeoMultipartAttackStrength.end();
    }

    /**
     * A multipart owner suppresses the push when canMultipartRootPushEntities refuses the other
     * entity, or when findSupportingPart finds a part supporting the other entity's current
     * bounding box; an owner that is not multipart never suppresses.
     */
    private static boolean suppressesRootPush(class_1297 owner, class_1297 other) {
        if (owner instanceof GeoMultipartEntity multipart) {
            if (!multipart.canMultipartRootPushEntities(other)) {
                return true;
            }

            return GeoMultipartCollisionSolver.findSupportingPart(multipart, other, other.method_5829()).isPresent();
        }

        return false;
    }

    /**
     * Use dispatch applies only outside a running use dispatch, and only to entities that are both
     * class_1309 and GeoMultipartEntity.
     */
    private static boolean isInteractableMultipart(class_1297 entity) {
        return !GeoMultipartUseDispatcher.isReentrant()
                && entity instanceof class_1309
                && entity instanceof GeoMultipartEntity;
    }
}
