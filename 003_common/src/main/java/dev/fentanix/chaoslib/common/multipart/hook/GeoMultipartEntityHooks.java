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

/**
 * Platform-neutral hook targets that couple the multipart system into vanilla
 * entity physics, ticking, damage and interaction.
 *
 * <p>Client-only hooks (input/rendering) live in {@link GeoMultipartClientHooks}.
 */
public final class GeoMultipartEntityHooks {
    private GeoMultipartEntityHooks() {
    }

    /**
     * Adjusts an entity's resolved movement so it respects multipart colliders.
     */
    public static Vec3 collide(CollisionGetter world, Entity entity, AABB box, Vec3 resolvedMovement) {
        return GeoMultipartServerHitHelper.adjustMovementForMultipartCollisions(world, entity, box, resolvedMovement);
    }

    /**
     * Appends multipart collision shapes within the search box to the vanilla
     * shape list.
     */
    public static List<VoxelShape> collectCollisionShapes(Entity entity, AABB searchBox, List<VoxelShape> shapes) {
        return GeoMultipartCollisionShapes.appendCollisionShapes(entity.m_9236_(), entity, searchBox, shapes);
    }

    /**
     * Applies the multipart step-up correction to the resolved movement.
     */
    public static Vec3 resolveSlopeAscent(Entity entity, Vec3 desiredMovement, Vec3 resolvedMovement) {
        return GeoMultipartCollisionSolver.resolveSlopeAscent(entity, desiredMovement, resolvedMovement);
    }

    /**
     * Reports whether a space is empty, including multipart colliders.
     */
    public static boolean noCollision(CollisionGetter world, Entity entity, AABB box) {
        return GeoMultipartServerHitHelper.isSpaceEmptyIncludingMultipart(world, entity, box);
    }

    /**
     * Treats a multipart collision as occupying the candidate space on top of
     * the vanilla result.
     */
    public static boolean noCollision(CollisionGetter world, Entity entity, AABB box, boolean vanillaClear) {
        // Multipart colliders can only turn a clear space into an occupied one; a space the
        // vanilla check already rejects stays rejected.
        return vanillaClear && !GeoMultipartServerHitHelper.hasMultipartCollision(world, entity, box);
    }

    /**
     * Reports whether a space is empty for a player pose check, including
     * multipart colliders.
     */
    public static boolean noCollisionForPlayerPose(CollisionGetter world, Entity entity, AABB box) {
        return GeoMultipartServerHitHelper.isSpaceEmptyForPlayerPose(world, entity, box);
    }

    /**
     * Clips sneaking movement so the entity does not step off multipart edges.
     */
    public static Vec3 backOffFromEdge(Entity entity, Vec3 movement) {
        return GeoMultipartServerHitHelper.clipMovementForMultipartSneaking(
                entity.m_9236_(), entity, entity.m_20191_(), movement);
    }

    /**
     * Runs the multipart tick-start logic for multipart entities.
     */
    public static void tickStart(Entity entity) {
        if (entity instanceof GeoMultipartEntity hostEntity) {
            hostEntity.onMultipartTickStart();
        }
    }

    /**
     * Finalizes multipart tick state; on the first ticks the previous part
     * positions are reset as well.
     */
    public static void tickEnd(Entity entity) {
        if (entity instanceof GeoMultipartEntity hostEntity) {
            hostEntity.onMultipartTickEnd();
            // Runs after onMultipartTickEnd, so the reset sees the state that call left; it
            // applies only while f_19797_ is 0 or 1.
            if (entity.f_19797_ <= 1) {
                hostEntity.resetMultipartPreviousPartPositions();
            }
        }
    }

    /**
     * Runs {@link #tickStart} for non-living entities only.
     */
    public static void tickStartNonLiving(Entity entity) {
        // Living entities are skipped, so for them these variants do nothing.
        if (!(entity instanceof LivingEntity)) {
            tickStart(entity);
        }
    }

    /**
     * Runs {@link #tickEnd} for non-living entities only.
     */
    public static void tickEndNonLiving(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            tickEnd(entity);
        }
    }

    /**
     * Intercepts a server-side hurt call on a living multipart entity and
     * dispatches it to multipart parts.
     */
    public static Optional<Boolean> hurt(Entity entity, DamageSource source, float amount) {
        // An empty result leaves the vanilla hurt path to run. It is empty when f_46443_ is set on
        // the entity's level, during a reentrant dispatch, or when the entity is not both living
        // and multipart.
        if (entity.m_9236_().f_46443_
                || GeoMultipartDamageDispatcher.isReentrant()
                || !(entity instanceof LivingEntity)
                || !(entity instanceof GeoMultipartEntity)) {
            return Optional.empty();
        }
        return GeoMultipartDamageDispatcher.dispatch(entity, source, amount);
    }

    /**
     * Intercepts a plain interaction and, when appropriate, dispatches it to
     * the multipart use handler.
     */
    public static Optional<InteractionResult> interact(Entity entity, Player player, InteractionHand hand) {
        if (!isInteractableMultipart(entity)) {
            return Optional.empty();
        }
        return GeoMultipartUseDispatcher.dispatch(entity, player, hand);
    }

    /**
     * Intercepts a positional interaction and, when appropriate, dispatches it
     * to the multipart use handler.
     */
    public static Optional<InteractionResult> interactAt(Entity entity,
                                                         Player player,
                                                         Vec3 hitPos,
                                                         InteractionHand hand) {
        if (!isInteractableMultipart(entity)) {
            return Optional.empty();
        }
        return GeoMultipartUseDispatcher.dispatch(entity, player, hand, hitPos);
    }

    /**
     * Assigns multipart part IDs when the entity's ID is set.
     */
    public static void assignPartIds(Entity entity, int legacyEntityId) {
        if (entity instanceof GeoMultipartEntity hostEntity) {
            hostEntity.assignMultipartPartIds(legacyEntityId);
        }
    }

    /**
     * Removes the entity's multipart manager when it is removed from the
     * client world.
     */
    public static void onClientRemoval(Entity entity) {
        if (entity instanceof GeoMultipartEntity hostEntity) {
            // Non-multipart entities are ignored; only a GeoMultipartEntity is removed from the
            // store.
            GeoMultipartManagerStore.remove(hostEntity);
        }
    }

    /**
     * Whether vanilla root pushing between the two entities should be skipped
     * because either multipart side suppresses it.
     */
    public static boolean shouldSkipRootPush(Entity first, Entity second) {
        // When neither side is multipart, vanilla pushing is never skipped.
        if (!(first instanceof GeoMultipartEntity) && !(second instanceof GeoMultipartEntity)) {
            return false;
        }
        // Checked in both directions because suppression by either side is enough to skip the
        // push.
        return suppressesRootPush(first, second) || suppressesRootPush(second, first);
    }

    /**
     * Delegates to GeoMultipartAttackStrength; endAttack takes no player, so it ends whatever this
     * call began.
     */
    public static void beginAttack(Player player) {
        GeoMultipartAttackStrength.begin(player);
    }

    public static void endAttack() {
        GeoMultipartAttackStrength.end();
    }

    private static boolean suppressesRootPush(Entity owner, Entity other) {
        if (!(owner instanceof GeoMultipartEntity hostEntity)) {
            return false;
        }
        // The owner's own veto wins first. Otherwise pushing is skipped only when one of the
        // owner's parts supports the other entity's box.
        if (!hostEntity.canMultipartRootPushEntities(other)) {
            return true;
        }
        return GeoMultipartCollisionSolver
                .findSupportingPart(hostEntity, other, other.m_20191_())
                .isPresent();
    }

    private static boolean isInteractableMultipart(Entity entity) {
        // Uses the same kind of reentrancy guard as hurt, and only living multipart entities
        // qualify.
        return !GeoMultipartUseDispatcher.isReentrant()
                && entity instanceof LivingEntity
                && entity instanceof GeoMultipartEntity;
    }
}
