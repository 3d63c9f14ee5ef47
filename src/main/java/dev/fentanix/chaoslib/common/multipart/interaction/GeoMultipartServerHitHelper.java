package dev.fentanix.chaoslib.common.multipart.interaction;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionSolver;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartManagerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The multipart side of the game's collision and hit queries, used on both sides: which multipart entities a query
 * sees, vanilla emptiness without multipart parts, and the nearest part a moving box or ray hits.
 */
public final class GeoMultipartServerHitHelper {
    /**
     * How much each axis of a sneaking move shrinks per try.
     */
    private static final double EDGE_STEP = 0.05;

    private GeoMultipartServerHitHelper() {
    }

    /** The live multipart entities of {@code world}. */
    public static List<GeoMultipartEntity> multipartEntitiesIn(CollisionGetter world) {
        List<GeoMultipartEntity> found = new ArrayList<>();
        for (GeoMultipartEntity multipart : GeoMultipartManagerStore.snapshotEntities()) {
            // The store holds multipart entities of every level, so only those of this exact level
            // that are not removed are kept.
            if (multipart instanceof Entity entity && entity.level() == world && !entity.isRemoved()) found.add(multipart);
        }
        return found;
    }

    /** Whether the parts of {@code multipart} may collide with {@code entity} in {@code box}: not itself, not its riders. */
    public static boolean isMultipartCandidate(CollisionGetter world, Entity entity, GeoMultipartEntity multipart, AABB box) {
        // A null entity (a query without one) skips the rider check.
        return multipart != entity && multipart instanceof Entity owner
                && multipart.hasMultipartCollisions()
                && (entity == null || !entity.isPassengerOfSameVehicle(owner))
                && multipart.getMultipartBroadPhaseBoundingBox().intersects(box);
    }

    /** Whether {@code box} is free of blocks and colliding entities, ignoring multipart parts. */
    public static boolean isVanillaSpaceEmpty(CollisionGetter world, Entity entity, AABB box) {
        // AABB.intersects is strict, so a cell that only touches the box does not make it
        // occupied.
        for (VoxelShape shape : world.getBlockCollisions(entity, box)) {
            for (AABB cell : shape.toAabbs()) {
                if (cell.intersects(box)) return false;
            }
        }
        for (VoxelShape shape : world.getEntityCollisions(entity, box)) {
            for (AABB cell : shape.toAabbs()) {
                if (cell.intersects(box)) return false;
            }
        }
        return true;
    }

    public static Vec3 adjustMovementForMultipartCollisions(CollisionGetter world, Entity entity, AABB box, Vec3 movement) {
        return GeoMultipartCollisionSolver.clipMovement(world, entity, box, movement);
    }

    public static boolean hasMultipartCollision(CollisionGetter world, Entity entity, AABB box) {
        return GeoMultipartCollisionSolver.isOccupied(world, entity, box);
    }

    public static boolean isSpaceEmptyIncludingMultipart(CollisionGetter world, Entity entity, AABB box) {
        // The multipart query runs only when the vanilla space is already empty.
        return isVanillaSpaceEmpty(world, entity, box) && !hasMultipartCollision(world, entity, box);
    }

    public static boolean isSpaceEmptyForPlayerPose(CollisionGetter world, Entity entity, AABB box) {
        return isSpaceEmptyIncludingMultipart(world, entity, box);
    }

    /**
     * Keeps a sneaking entity that stands on a part from walking off it: each axis of the movement shrinks until the
     * moved box still has a part or a block under it.
     */
    public static Vec3 clipMovementForMultipartSneaking(Level level, Entity entity, AABB box, Vec3 movement) {
        // Movement is left untouched unless the entity stands on a part.
        if (!standsOnPart(level, entity, box)) return movement;
        // Each trial box is probed this far down, at least 0.1; a block or part within that drop
        // counts as ground. Example: a step height of 0.6 probes 0.6 below.
        double drop = Math.max(entity.maxUpStep(), 0.1);
        double x = movement.x;
        double z = movement.z;
        while (x != 0.0 && isSpaceEmptyIncludingMultipart(level, entity, box.move(x, -drop, 0.0))) {
            // Shrinks toward zero and snaps to zero below the step. Example: x = 0.12 goes to
            // 0.07, then 0.02, then 0.
            x = Math.abs(x) < EDGE_STEP ? 0.0 : x - Math.copySign(EDGE_STEP, x);
        }
        while (z != 0.0 && isSpaceEmptyIncludingMultipart(level, entity, box.move(0.0, -drop, z))) {
            z = Math.abs(z) < EDGE_STEP ? 0.0 : z - Math.copySign(EDGE_STEP, z);
        }
        // Each axis alone may keep ground while the diagonal corner does not, so the combined move
        // is checked after both.
        while (x != 0.0 && z != 0.0 && isSpaceEmptyIncludingMultipart(level, entity, box.move(x, -drop, z))) {
            x = Math.abs(x) < EDGE_STEP ? 0.0 : x - Math.copySign(EDGE_STEP, x);
            z = Math.abs(z) < EDGE_STEP ? 0.0 : z - Math.copySign(EDGE_STEP, z);
        }
        return new Vec3(x, movement.y, z);
    }

    private static boolean standsOnPart(Level level, Entity entity, AABB box) {
        for (GeoMultipartEntity multipart : multipartEntitiesIn(level)) {
            // The box is grown 0.5 up and down so that a part just under the feet passes the broad
            // phase.
            if (isMultipartCandidate(level, entity, multipart, box.inflate(0.0, 0.5, 0.0))
                    && GeoMultipartCollisionSolver.findSupportingPart(multipart, entity, box).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest part, closer than {@code maxDistanceSquared} to {@code from}, that a box of {@code halfExtents} grown
     * by {@code margin} (a ray when both are zero) meets travelling from {@code from} to {@code to}, standing on them as
     * an entity's box stands on its position; the hit is where {@code from} has moved by then. Only owners
     * accepted by {@code entityFilter} and parts accepted by {@code partFilter} count.
     */
    public static Optional<GeoMultipartHitResult> findWorldHit(Level level, Entity source, Vec3 from, Vec3 to, AABB searchBox,
                                                               Predicate<Entity> entityFilter, double maxDistanceSquared, float margin,
                                                               Vec3 halfExtents, Predicate<GeoEntityPart<?>> partFilter) {
        Vec3 movement = to.subtract(from);
        double hx = halfExtents.x + margin;
        double hy = halfExtents.y + margin;
        double hz = halfExtents.z + margin;
        // Only when every grown half-extent is zero or below does the query become a plain ray.
        boolean ray = hx <= 0.0 && hy <= 0.0 && hz <= 0.0;
        // from is the bottom of the box, as with an entity's position, so the sweep centre sits
        // half a height above it.
        Vec3 centre = from.add(0.0, halfExtents.y, 0.0);
        GeoMultipartHitResult nearest = null;
        // Starting at the limit, with a strict comparison below, means a hit at or beyond
        // maxDistanceSquared never counts.
        double nearestDistance = maxDistanceSquared;
        for (GeoMultipartEntity multipart : multipartEntitiesIn(level)) {
            if (!(multipart instanceof Entity owner) || owner == source || !entityFilter.test(owner)
                    || !multipart.getMultipartBroadPhaseBoundingBox().intersects(searchBox)) {
                continue;
            }
            for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
                if (!partFilter.test(state.part())) continue;
                // A swept hit is from moved by the sweep's fraction of the movement, the box's
                // bottom at contact, not the touching point.
                Optional<Vec3> hit = ray
                        ? state.part().clipRay(state.pose(), from, to)
                        : state.part().sweepAgainst(state.pose(), centre, hx, hy, hz, movement).map(sweep -> from.add(movement.scale(sweep.time())));
                // On equal distances the first part found is kept.
                if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearestDistance) {
                    nearestDistance = from.distanceToSqr(hit.get());
                    nearest = new GeoMultipartHitResult(state.part(), hit.get());
                }
            }
        }
        return Optional.ofNullable(nearest);
    }

    /** The nearest part that {@code viewer}'s eye ray meets within {@code range}, among parts {@code partFilter} accepts. */
    public static Optional<GeoMultipartHitResult> findLookedAtPart(Entity viewer, double range, Predicate<GeoEntityPart<?>> partFilter) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 end = eye.add(viewer.getLookAngle().scale(range));
        // The search box is the eye-to-end box grown by one block on every side.
        return findWorldHit(viewer.level(), viewer, eye, end, new AABB(eye, end).inflate(1.0), entity -> true,
                range * range, 0.0F, Vec3.ZERO, partFilter);
    }
}
