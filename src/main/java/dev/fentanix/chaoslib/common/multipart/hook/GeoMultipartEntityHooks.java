/*
 * Static entry points that send an entity's movement collision, space checks, ticking, damage, use
 * interactions, part ID assignment, client-side removal and root pushing to the multipart
 * collision, interaction and runtime helpers. Most methods either forward directly or first check
 * that the entity is a GeoMultipartEntity. Damage and use return an empty Optional when the
 * multipart path does not apply, which tells the caller to keep its own result. beginAttack and
 * endAttack bracket an attack, and state is held between the two calls because endAttack takes no
 * player.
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

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GeoMultipartEntityHooks {

    private GeoMultipartEntityHooks() {}

    /**
     * Takes the movement the caller has already resolved and returns it adjusted for multipart
     * parts near the given box.
     */
    public static Vec3 collide(CollisionGetter world, Entity entity, AABB box, Vec3 resolvedMovement) {
        return GeoMultipartServerHitHelper.adjustMovementForMultipartCollisions(world, entity, box, resolvedMovement);
    }

    public static List<VoxelShape> collectCollisionShapes(Entity entity, AABB searchBox, List<VoxelShape> vanillaShapes) {
        return GeoMultipartCollisionShapes.appendCollisionShapes(entity.level(), entity, searchBox, vanillaShapes);
    }

    public static Vec3 resolveSlopeAscent(Entity entity, Vec3 desiredMovement, Vec3 resolvedMovement) {
        return GeoMultipartCollisionSolver.resolveSlopeAscent(entity, desiredMovement, resolvedMovement);
    }

    public static boolean noCollision(CollisionGetter world, Entity entity, AABB box) {
        return GeoMultipartServerHitHelper.isSpaceEmptyIncludingMultipart(world, entity, box);
    }

    /**
     * Short-circuits: if vanillaResult is already false, the multipart check is skipped and false
     * is returned.
     */
    public static boolean noCollision(CollisionGetter world, Entity entity, AABB box, boolean vanillaResult) {
        return vanillaResult && !GeoMultipartServerHitHelper.hasMultipartCollision(world, entity, box);
    }

    public static boolean noCollisionForPlayerPose(CollisionGetter world, Entity entity, AABB box) {
        return GeoMultipartServerHitHelper.isSpaceEmptyForPlayerPose(world, entity, box);
    }

    /**
     * Uses the entity's current bounding box, so the clip is computed from where the entity stands
     * now.
     */
    public static Vec3 backOffFromEdge(Entity entity, Vec3 movement) {
        return GeoMultipartServerHitHelper.clipMovementForMultipartSneaking(
                entity.level(), entity, entity.getBoundingBox(), movement);
    }

    public static void tickStart(Entity entity) {
        if (entity instanceof GeoMultipartEntity multipart) {
            multipart.onMultipartTickStart();
        }
    }

    /**
     * For tickCount 0 or 1, previous part positions are reset after the end callback, so the first
     * ticks start from freshly reset previous positions.
     */
    public static void tickEnd(Entity entity) {
        if (entity instanceof GeoMultipartEntity multipart) {
            multipart.onMultipartTickEnd();
            if (entity.tickCount <= 1) {
                multipart.resetMultipartPreviousPartPositions();
            }
        }
    }

    /**
     * These variants ignore LivingEntity instances. For living multipart entities, the callbacks
     * run only through direct calls to tickStart or tickEnd.
     */
    public static void tickStartNonLiving(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            tickStart(entity);
        }
    }

    public static void tickEndNonLiving(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            tickEnd(entity);
        }
    }

    /**
     * Returns empty on the client, while a damage dispatch is already running, or for entities
     * that are not both living and multipart. An empty result lets a nested hurt call take the
     * caller's normal path instead of dispatching again.
     */
    public static Optional<Boolean> hurt(Entity entity, DamageSource source, float amount) {
        if (entity.level().isClientSide || GeoMultipartDamageDispatcher.isReentrant()
                || !(entity instanceof LivingEntity livingEntity) || !(entity instanceof GeoMultipartEntity)) {
            return Optional.empty();
        }
        // The intersection cast is safe only because the checks above confirmed that the entity is
        // a GeoMultipartEntity.
        return GeoMultipartDamageDispatcher.dispatch((Entity & GeoMultipartEntity) livingEntity, source, amount);
    }

    public static Optional<InteractionResult> interact(Entity entity, Player player, InteractionHand hand) {
        if (!isInteractableMultipart(entity)) {
            return Optional.empty();
        }
        return GeoMultipartUseDispatcher.dispatch((Entity & GeoMultipartEntity) entity, player, hand);
    }

    /**
     * Same gate as interact, but the hit position is also passed to the dispatcher.
     */
    public static Optional<InteractionResult> interactAt(Entity entity, Player player, Vec3 hitPos,
                                                         InteractionHand hand) {
        if (!isInteractableMultipart(entity)) {
            return Optional.empty();
        }
        return GeoMultipartUseDispatcher.dispatch((Entity & GeoMultipartEntity) entity, player, hand, hitPos);
    }

    public static void assignPartIds(Entity entity, int entityId) {
        if (entity instanceof GeoMultipartEntity multipart) {
            multipart.assignMultipartPartIds(entityId);
        }
    }

    public static void onClientRemoval(Entity entity) {
        if (entity instanceof GeoMultipartEntity multipart) {
            GeoMultipartManagerStore.remove(multipart);
        }
    }

    /**
     * Returns false at once when neither entity is multipart. Otherwise the check runs in both
     * directions: a multipart source suppresses pushing a target, and a multipart target
     * suppresses being pushed by a source.
     */
    public static boolean shouldSkipRootPush(Entity source, Entity target) {
        if (!(source instanceof GeoMultipartEntity) && !(target instanceof GeoMultipartEntity)) {
            return false;
        }
        return suppressesRootPush(source, target) || suppressesRootPush(target, source);
    }

    public static void beginAttack(Player player) {
        GeoMultipartAttackStrength.begin(player);
    }

    public static void endAttack() {
        GeoMultipartAttackStrength.end();
    }

    /**
     * Suppresses the push when the owner may not push the other entity, or when one of the owner's
     * parts supports the other entity's bounding box. This keeps an entity resting on a part from
     * being shoved by the root box.
     */
    private static boolean suppressesRootPush(Entity owner, Entity other) {
        if (!(owner instanceof GeoMultipartEntity multipart)) {
            return false;
        }
        if (!multipart.canMultipartRootPushEntities(other)) {
            return true;
        }
        return GeoMultipartCollisionSolver.findSupportingPart(multipart, other, other.getBoundingBox()).isPresent();
    }

    /**
     * Rejects calls made while a use dispatch is running, which stops a nested interaction from
     * dispatching again.
     */
    private static boolean isInteractableMultipart(Entity entity) {
        return !GeoMultipartUseDispatcher.isReentrant()
                && entity instanceof LivingEntity
                && entity instanceof GeoMultipartEntity;
    }
}
