/*
 * Clips and adjusts the movement of an ordinary entity's box against the posed parts of multipart
 * entities in the world, and answers related contact queries. clipMovement gathers candidate parts
 * with collectCollidableParts, picks a carrying owner with findCarrier, then clips Y and then each
 * horizontal axis in turn with clipAxis, moving the box center after each clipped axis.
 * resolveSlopeAscent runs after a movement has already been resolved: steep-slope sliding wins
 * first, then walking up standable slopes or binary-searched step-ups, keeping the candidate that
 * keeps the most horizontal travel. The penetration, support, occupancy and vertical separation
 * queries reuse the same part states, probe depths and the isStandableSlope angle rule. No state
 * is kept between calls; every method works only on its arguments.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GeoMultipartCollisionSolver {
    /**
     * Padding added to search boxes so that parts touching a box exactly at a face are still
     * collected.
     */
    private static final double SEARCH_MARGIN = 1.0E-7;
    /**
     * A distance in blocks kept between the box and a hit surface; clipAxis divides it by the
     * offset to turn it into a fraction of the sweep.
     */
    private static final double CONTACT_BACKOFF = 1.0E-5;
    /**
     * Gap added above a surface when stepping or lifting, and the desired.y above which a movement
     * counts as a jump.
     */
    private static final double CONTACT_SKIN = 0.002;
    /**
     * Used both as a squared-length cutoff and as a plain epsilon for dot products and horizontal
     * comparisons.
     */
    private static final double MIN_MOVEMENT_SQUARED = 1.0E-14;
    private static final double SUPPORT_PROBE_DEPTH = 0.05;
    /**
     * Shallower probe used for steep-slope detection, findSupport and the vanilla ground check
     * below the box.
     */
    private static final double SLIDE_CONTACT_DEPTH = 0.004;
    private static final double SLOPE_CONTACT_TOLERANCE = 0.08;
    /**
     * Six halvings leave the separation height within maxRise/64 of the exact threshold.
     */
    private static final int VERTICAL_SEPARATION_STEPS = 6;
    /**
     * Eight halvings leave the step height within maxRise/256 of the lowest clearing height.
     */
    private static final int SLOPE_ASCENT_STEPS = 8;
    /**
     * Lower bound on normal.y passed to every findSupportSurface call in this class.
     */
    private static final double MIN_UPWARD_NORMAL_Y = 0.0872;
    /**
     * Minimum overlap required on both X and Z by hasSupportFootprint.
     */
    private static final double MIN_SUPPORT_AXIS_OVERLAP = 1.0E-4;

    private GeoMultipartCollisionSolver() {
    }

    /**
     * Returns the movement with each axis shortened to the nearest part contact. Movements with
     * squared length under MIN_MOVEMENT_SQUARED, and searches that find no parts, return the input
     * unchanged. The carrier is found once from the starting center.
     */
    public static Vec3 clipMovement(CollisionGetter world, Entity entity, AABB box, Vec3 movement) {
        if (movement.lengthSqr() < MIN_MOVEMENT_SQUARED) {
            return movement;
        }

        // The search box covers the whole swept volume, so every part the box could reach during
        // the move is considered.
        var searchBox = box.expandTowards(movement).inflate(SEARCH_MARGIN);
        List<GeoMultipartPartState> parts = collectCollidableParts(world, entity, searchBox);
        if (parts.isEmpty()) {
            return movement;
        }

        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.getCenter();
        GeoMultipartEntity carrier = findCarrier(parts, entity, center, halfExtents);
        double x = movement.x;
        double y = movement.y;
        double z = movement.z;

        if (y != 0.0) {
            // Y is clipped first, and the center is advanced by the allowed Y so the horizontal
            // sweeps start from the settled height.
            y = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.Y, y);
            if (y != 0.0) {
                center = center.add(0.0, y, 0.0);
            }
        }

        // The larger horizontal component is clipped first: x = 0.1, z = 0.3 clips Z then X; x =
        // 0.3, z = 0.1 clips X then Z.
        boolean clipZFirst = Math.abs(x) < Math.abs(z);

        if (clipZFirst && z != 0.0) {
            z = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.Z, z);
            if (z != 0.0) {
                center = center.add(0.0, 0.0, z);
            }
        }

        if (x != 0.0) {
            x = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.X, x);
            // The center only needs to move after X when Z is still to be clipped; when Z went
            // first, X is the last sweep.
            if (!clipZFirst && x != 0.0) {
                center = center.add(x, 0.0, 0.0);
            }
        }

        if (!clipZFirst && z != 0.0) {
            z = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.Z, z);
        }

        return new Vec3(x, y, z);
    }

    /**
     * Sweeps the box along one axis against each part and keeps the allowed offset of smallest
     * magnitude, so the result has the sign of desiredOffset and is never longer than it.
     */
    private static double clipAxis(List<GeoMultipartPartState> parts, GeoMultipartEntity carrier, Vec3 center, Vec3 halfExtents, Direction.Axis axis, double desiredOffset) {
        var movement = axisVector(axis, desiredOffset);
        double allowed = desiredOffset;

        for (var state : parts) {
            // Horizontal sweeps against parts that are not carrying the entity use
            // movement relative to the part's own horizontal motion.
            var sweepMovement = axis == Direction.Axis.Y || state.part().getOwner() == carrier
                    ? movement
                    : movement.subtract(state.deltaX(), 0.0, state.deltaZ());
            // A hit's time is the fraction of sweepMovement travelled before contact.
            var hit = state.part().sweepAgainst(state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z, sweepMovement);
            if (hit.isEmpty()) {
                continue;
            }

            // An already embedded contact is ignored when the movement points the same
            // way as the penetration resolution, so separating from an overlap is allowed.
            if (hit.get().time() <= 0.0 && shouldBypassEmbeddedContact(state, center, halfExtents, axis, desiredOffset)) {
                continue;
            }

            // Example: desiredOffset 0.5, hit time 0.6 gives a backoff of 1.0E-5 / 0.5 = 2.0E-5,
            // contactTime 0.59998 and partAllowed 0.29999. The 1.0E-9 floor keeps the division
            // finite and the max keeps the result from reversing direction.
            double contactTime = Math.max(0.0, hit.get().time() - CONTACT_BACKOFF / Math.max(Math.abs(desiredOffset), 1.0E-9));
            double partAllowed = desiredOffset * contactTime;
            // The nearest blocker wins across all parts.
            if (Math.abs(partAllowed) < Math.abs(allowed)) {
                allowed = partAllowed;
            }
        }

        return allowed;
    }

    /**
     * Returns the owner of the first part, in list order, that can support the entity and has a
     * standable surface within SUPPORT_PROBE_DEPTH below the box; null when none does. clipAxis
     * uses it to keep horizontal sweeps against the carrier's parts in world terms.
     */
    private static GeoMultipartEntity findCarrier(List<GeoMultipartPartState> parts, Entity entity, Vec3 center, Vec3 halfExtents) {
        for (var state : parts) {
            if (!state.part().canSupport(entity)) {
                continue;
            }
            var support = state.part().findSupportSurface(
                    state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z, SUPPORT_PROBE_DEPTH,
                    MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE
            );
            if (support.isPresent() && isStandableSlope(state.part().getOwner(), support.get().normal())) {
                return state.part().getOwner();
            }
        }
        return null;
    }

    private static Vec3 axisVector(Direction.Axis axis, double value) {
        return switch (axis) {
            case X -> new Vec3(value, 0.0, 0.0);
            case Y -> new Vec3(0.0, value, 0.0);
            case Z -> new Vec3(0.0, 0.0, value);
        };
    }

    /**
     * True as soon as any collected part's posed shape overlaps the box; this is a static overlap
     * test, not a sweep.
     */
    public static boolean isOccupied(CollisionGetter world, Entity entity, AABB box) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.getCenter();
        for (var state : collectCollidableParts(world, entity, box.inflate(SEARCH_MARGIN))) {
            if (state.part().intersectsAabb(state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * desired is the requested movement and resolved the movement after earlier collision. Steep
     * sliding takes precedence; otherwise an upward jump above CONTACT_SKIN or a negligible
     * horizontal move returns resolved unchanged, and each supporting part may offer a slope or
     * step-up candidate.
     */
    public static Vec3 resolveSlopeAscent(Entity entity, Vec3 desired, Vec3 resolved) {
        double desiredHorizontal = desired.x * desired.x + desired.z * desired.z;
        double resolvedHorizontal = resolved.x * resolved.x + resolved.z * resolved.z;
        double slopeMaxRise = entity.maxUpStep();
        var startBox = entity.getBoundingBox();
        // The search reaches up by the larger of the step height and desired.y and is padded by
        // the probe depth, so raised targets and the surfaces under them are included.
        var parts = collectCollidableParts(entity.level(), entity,
                startBox.expandTowards(desired.x, Math.max(slopeMaxRise, desired.y), desired.z).inflate(SUPPORT_PROBE_DEPTH + SEARCH_MARGIN));
        var halfExtents = halfExtentsOf(startBox);

        var steepSlide = resolveSteepSlopeMovement(entity, desired, resolved, startBox, halfExtents, parts);
        if (steepSlide != null) {
            return steepSlide;
        }

        if (desired.y > CONTACT_SKIN || desiredHorizontal < MIN_MOVEMENT_SQUARED) {
            return resolved;
        }

        var horizontalMovement = new Vec3(desired.x, 0.0, desired.z);
        var best = resolved;
        // A candidate must keep at least as much horizontal movement as resolved already has.
        double bestHorizontal = resolvedHorizontal;

        for (var state : parts) {
            if (!state.part().canSupport(entity)) {
                continue;
            }

            var currentSupport = state.part().findSupportSurface(
                    state.pose(), startBox.getCenter(), halfExtents.x, halfExtents.y, halfExtents.z,
                    SUPPORT_PROBE_DEPTH, MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE
            );
            if (currentSupport.isPresent()) {
                var surface = currentSupport.get();
                var normal = surface.normal();
                // The horizontal part of a surface normal points downhill, so a negative dot
                // product means the movement goes uphill.
                double uphillDot = desired.x * normal.x + desired.z * normal.z;
                // Height change along a plane is -(d·n_h)/n_y. Example: normal (0, 0.8, 0.6) and
                // desired (0, 0, -0.1) give uphillDot -0.06 and rise 0.075. A negative descent
                // adds its magnitude plus CONTACT_SKIN on top.
                double rise = -uphillDot / normal.y + (surface.descent() < 0.0 ? -surface.descent() + CONTACT_SKIN : 0.0);
                if (uphillDot < -MIN_MOVEMENT_SQUARED && isStandableSlope(state.part().getOwner(), normal)
                        && rise > 0.0 && rise <= slopeMaxRise) {
                    var candidateBox = startBox.move(desired.x, rise, desired.z);
                    var candidate = new Vec3(desired.x, rise, desired.z);
                    double horizontal = candidate.x * candidate.x + candidate.z * candidate.z;
                    // The supporting part itself is excluded from the occupancy test because the
                    // raised box rests on it. Candidates win on more horizontal travel, or on a
                    // higher y when horizontal travel ties within MIN_MOVEMENT_SQUARED.
                    if (GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.level(), entity, candidateBox)
                            && !isOccupiedExcept(entity.level(), entity, candidateBox, state)
                            && horizontal + MIN_MOVEMENT_SQUARED >= bestHorizontal
                            && (horizontal > bestHorizontal + MIN_MOVEMENT_SQUARED || candidate.y > best.y)) {
                        best = candidate;
                        bestHorizontal = horizontal;
                    }
                    // A part whose standable slope already lies under the entity is not also tried
                    // as a step-up.
                    continue;
                }
            }

            // Step-up path: for parts not underfoot as a walkable slope, lift the box just high
            // enough to clear the part horizontally.
            GeoMultipartEntity owner = state.part().getOwner();
            if (!owner.hasMultipartStepUp()) {
                continue;
            }

            double maxRise = owner.getMultipartStepUpHeight(
                    state.part(), entity).resolve(entity.maxUpStep(), entity.getBbHeight()
            );
            // Only a part that actually blocks the horizontal sweep at the current height is a
            // step candidate.
            if (maxRise <= 0.0 || !blocksHorizontalSweep(state, startBox, halfExtents, horizontalMovement)) {
                continue;
            }

            double low = 0.0;
            double high = maxRise;
            // If the part still blocks at the full maxRise, no step within range clears it.
            if (blocksHorizontalSweep(state, startBox.move(0.0, high, 0.0), halfExtents, horizontalMovement)) {
                continue;
            }

            // Binary search keeps low blocked and high clear; with maxRise 0.6, eight steps narrow
            // the gap to about 0.0023.
            for (int iteration = 0; iteration < SLOPE_ASCENT_STEPS; iteration++) {
                double middle = (low + high) * 0.5;
                var raisedProbe = startBox.move(0.0, middle, 0.0);
                if (blocksHorizontalSweep(state, raisedProbe, halfExtents, horizontalMovement)) {
                    low = middle;
                } else {
                    high = middle;
                }
            }

            // CONTACT_SKIN lifts the box just past the found threshold, but never beyond maxRise.
            double rise = Math.min(maxRise, high + CONTACT_SKIN);
            var raisedBox = startBox.move(0.0, rise, 0.0);
            // Horizontal movement is re-clipped from the raised height against blocks, entity
            // shapes and multipart parts.
            var steppedHorizontal = clipStepHorizontalMovement(entity, raisedBox, desired);
            var raisedCandidateBox = raisedBox.move(steppedHorizontal.x, 0.0, steppedHorizontal.z);
            // Probing down by rise + CONTACT_SKIN reaches back to the starting height, so the
            // surface the raised box would land on is found.
            var support = state.part().findSupportSurface(
                    state.pose(), raisedCandidateBox.getCenter(), halfExtents.x, halfExtents.y, halfExtents.z,
                    rise + CONTACT_SKIN, MIN_UPWARD_NORMAL_Y
            );
            if (support.isEmpty()) {
                continue;
            }

            var surface = support.get();
            // The box drops by any positive descent onto the surface: rise 0.52 with descent 0.02
            // lands at 0.5. Rises at or below CONTACT_SKIN are not real steps and are rejected.
            double landedRise = rise - Math.max(0.0, surface.descent());
            if (landedRise <= CONTACT_SKIN || landedRise > maxRise + CONTACT_SKIN) {
                continue;
            }

            // Direction rule, slope angle, vanilla space and other parts must all accept the
            // landed box.
            var candidateBox = startBox.move(steppedHorizontal.x, landedRise, steppedHorizontal.z);
            var normal = surface.normal();
            if (!allowsStepDirection(owner.restrictsMultipartStepUpDirection(state.part(), entity), normal, steppedHorizontal)
                    || !isStandableSlope(owner, normal)
                    || !GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.level(), entity, candidateBox)
                    || isOccupiedExcept(entity.level(), entity, candidateBox, state)) {
                continue;
            }

            var candidate = new Vec3(steppedHorizontal.x, landedRise, steppedHorizontal.z);
            double horizontal = candidate.x * candidate.x + candidate.z * candidate.z;
            if (horizontal + MIN_MOVEMENT_SQUARED >= bestHorizontal
                    && (horizontal > bestHorizontal + MIN_MOVEMENT_SQUARED || candidate.y > best.y)) {
                best = candidate;
                bestHorizontal = horizontal;
            }
        }

        return best;
    }

    private static boolean blocksHorizontalSweep(GeoMultipartPartState state, AABB startBox, Vec3 halfExtents, Vec3 horizontalMovement) {
        return state.part().sweepAgainst(state.pose(), startBox.getCenter(), halfExtents.x, halfExtents.y, halfExtents.z, horizontalMovement).isPresent();
    }

    /**
     * Clips the horizontal part of desired from the raised box, first against vanilla blocks and
     * entity shapes, then against multipart parts through clipMovement.
     */
    private static Vec3 clipStepHorizontalMovement(Entity entity, AABB raisedBox, Vec3 desired) {
        var horizontal = new Vec3(desired.x, 0.0, desired.z);
        var searchBox = raisedBox.expandTowards(horizontal);
        List<VoxelShape> entityShapes = entity.level().getEntityCollisions(entity, searchBox);
        var vanillaResolved = Entity.collideBoundingBox(entity, horizontal, raisedBox, entity.level(), entityShapes);
        return clipMovement(entity.level(), entity, raisedBox, vanillaResolved);
    }

    /**
     * Example with restriction on and normal (0.6, 0.8, 0): movement (-0.1, 0, 0) gives dot -0.06
     * and is allowed; (0.1, 0, 0) is rejected.
     */
    static boolean allowsStepDirection(boolean restricted, Vec3 normal, Vec3 movement) {
        if (!restricted) {
            return true;
        }

        // Restricted step-up only allows flat surfaces or movement opposing the
        // surface's horizontal normal.
        double horizontalNormalSquared = normal.x * normal.x + normal.z * normal.z;
        return horizontalNormalSquared <= MIN_MOVEMENT_SQUARED
                || movement.x * normal.x + movement.z * normal.z < -MIN_MOVEMENT_SQUARED;
    }

    /**
     * Returns null unless the entity lacks vanilla ground and stands within SLIDE_CONTACT_DEPTH of
     * a part whose surface is too steep to stand on. Among those, the part with the smallest
     * absolute descent is used. Candidates are tried in order and resolved is returned when none
     * fits.
     */
    private static Vec3 resolveSteepSlopeMovement(Entity entity, Vec3 desired, Vec3 resolved, AABB startBox, Vec3 halfExtents, List<GeoMultipartPartState> parts) {
        if (hasVanillaGroundSupport(entity, startBox)) {
            return null;
        }

        GeoMultipartPartState steepState = null;
        Vec3 steepNormal = null;
        double closestDescent = Double.POSITIVE_INFINITY;
        var center = startBox.getCenter();

        for (var state : parts) {
            if (!state.part().canSupport(entity)) {
                continue;
            }

            var support = state.part().findSupportSurface(
                    state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z, SLIDE_CONTACT_DEPTH,
                    MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE
            );
            if (support.isEmpty() || isStandableSlope(state.part().getOwner(), support.get().normal())) {
                continue;
            }

            double descent = Math.abs(support.get().descent());
            if (descent < closestDescent) {
                closestDescent = descent;
                steepState = state;
                steepNormal = support.get().normal();
            }
        }

        if (steepState == null) {
            return null;
        }

        GeoMultipartEntity owner = steepState.part().getOwner();
        if (desired.y > CONTACT_SKIN) {
            // A jump keeps its vertical speed but loses any uphill horizontal component.
            var jump = preserveJumpWhileRejectingUphillMovement(desired, steepNormal, owner.getMultipartMaxSlopeSlideSpeed());
            return canApplySlopeMovement(entity, startBox, jump, steepState) ? jump : resolved;
        }

        var candidate = projectMovementDownSlope(desired, steepNormal, 0.0, owner.getMultipartMaxSlopeSlideSpeed());
        if (canApplySlopeMovement(entity, startBox, candidate, steepState)) {
            return candidate;
        }

        // With a zero input and zero acceleration the projection yields a zero vector, so this
        // tests whether staying in place fits.
        var fallback = projectMovementDownSlope(Vec3.ZERO, steepNormal, 0.0, owner.getMultipartMaxSlopeSlideSpeed());
        return canApplySlopeMovement(entity, startBox, fallback, steepState) ? fallback : resolved;
    }

    /**
     * True only when vanilla already reports the entity on ground and the box moved down by
     * SLIDE_CONTACT_DEPTH touches vanilla collision.
     */
    public static boolean hasVanillaGroundSupport(Entity entity, AABB box) {
        return entity.onGround() && !GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.level(), entity, box.move(0.0, -SLIDE_CONTACT_DEPTH, 0.0));
    }

    private static boolean canApplySlopeMovement(Entity entity, AABB startBox, Vec3 movement, GeoMultipartPartState support) {
        var candidateBox = startBox.move(movement);
        return GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.level(), entity, candidateBox)
                && !isOccupiedExcept(entity.level(), entity, candidateBox, support);
    }

    /**
     * Projects gravity onto the slope plane to get the downhill direction, projects desired onto
     * the plane, splits it into downhill and lateral parts, drops any uphill part and caps
     * downhill speed. Example: normal (0, 0.6, 0.8) gives downhill (0, -0.8, 0.6); desired (0, 0,
     * -0.2) has tangent (0, 0.096, -0.072), downhill speed -0.12 and zero lateral, so the result
     * is zero. A flat normal leaves no downhill direction and returns desired.
     */
    static Vec3 projectMovementDownSlope(Vec3 desired, Vec3 normal, double slideAcceleration, double maximumSlideSpeed) {
        var downhill = new Vec3(0.0, -1.0, 0.0).subtract(normal.scale(-normal.y));
        double downhillLength = downhill.length();
        if (downhillLength < MIN_MOVEMENT_SQUARED) {
            return desired;
        }

        downhill = downhill.scale(1.0 / downhillLength);
        var tangent = desired.subtract(normal.scale(desired.dot(normal)));
        double downhillSpeed = tangent.dot(downhill);
        var lateral = tangent.subtract(downhill.scale(downhillSpeed));
        double acceleratedSpeed = Math.max(0.0, downhillSpeed) + Math.max(0.0, slideAcceleration);
        double cappedSpeed = Math.min(Math.max(0.0, maximumSlideSpeed), acceleratedSpeed);
        return lateral.add(downhill.scale(cappedSpeed));
    }

    /**
     * Works only in the horizontal plane: the normal's horizontal part is the downhill direction.
     * Example: normal (0, 0.6, 0.8), desired (0.1, 0.4, -0.2) gives downhill speed -0.2, lateral
     * (0.1, 0, 0) and result (0.1, 0.4, 0).
     */
    static Vec3 preserveJumpWhileRejectingUphillMovement(Vec3 desired, Vec3 normal, double maximumSlideSpeed) {
        var horizontalDownhill = new Vec3(normal.x, 0.0, normal.z);
        double horizontalLength = horizontalDownhill.length();
        if (horizontalLength < MIN_MOVEMENT_SQUARED) {
            return desired;
        }

        horizontalDownhill = horizontalDownhill.scale(1.0 / horizontalLength);
        double downhillSpeed = desired.dot(horizontalDownhill);
        var lateral = new Vec3(desired.x, 0.0, desired.z).subtract(horizontalDownhill.scale(downhillSpeed));
        double retainedSpeed = Math.min(Math.max(0.0, maximumSlideSpeed), Math.max(0.0, downhillSpeed));
        var retainedHorizontal = lateral.add(horizontalDownhill.scale(retainedSpeed));
        return new Vec3(retainedHorizontal.x, desired.y, retainedHorizontal.z);
    }

    /**
     * Like isOccupied but skips the given part, compared by part identity rather than by state.
     */
    private static boolean isOccupiedExcept(CollisionGetter world, Entity entity, AABB box, GeoMultipartPartState excluded) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.getCenter();
        for (var state : collectCollidableParts(world, entity, box.inflate(SEARCH_MARGIN))) {
            if (state.part() == excluded.part()) {
                continue;
            }
            if (state.part().intersectsAabb(state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the part does not overlap the box or still overlaps after lifting by maxRise;
     * otherwise returns a clearing lift found by binary search. With maxRise 0.5 the result is at
     * most about 0.0078 above the exact threshold.
     */
    public static double resolveVerticalSeparation(GeoMultipartPartState state, AABB box, double maxRise) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.getCenter();
        if (!state.part().intersectsAabb(state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z)) {
            return 0.0;
        }
        if (state.part().intersectsAabb(state.pose(), center.add(0.0, maxRise, 0.0), halfExtents.x, halfExtents.y, halfExtents.z)) {
            return 0.0;
        }

        double low = 0.0;
        double high = maxRise;
        for (int iteration = 0; iteration < VERTICAL_SEPARATION_STEPS; iteration++) {
            double middle = (low + high) * 0.5;
            if (state.part().intersectsAabb(state.pose(), center.add(0.0, middle, 0.0), halfExtents.x, halfExtents.y, halfExtents.z)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return high;
    }

    /**
     * Returns zero when no part of this multipart overlaps the box.
     */
    public static Vec3 resolvePenetration(GeoMultipartEntity multipart, Entity entity, AABB box) {
        Penetration deepest = resolveDeepestPenetration(multipart, entity, box);
        return deepest == null ? Vec3.ZERO : deepest.offset();
    }

    /**
     * Keeps the part with the largest squared penetration; a zero offset is never chosen because
     * it must exceed 0.
     */
    public static Penetration resolveDeepestPenetration(GeoMultipartEntity multipart, Entity entity, AABB box) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.getCenter();
        Penetration deepest = null;
        double deepestLength = 0.0;

        for (var state : GeoMultipartCollisionView.statesOf(multipart)) {
            // The enclosing-box test is a cheap broad phase before the exact penetration test.
            if (!state.enclosingBoxIntersects(box, 0.0) || !state.part().canCollideWith(entity)) {
                continue;
            }

            var offset = state.part().computePenetration(state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z);
            double length = offset.lengthSqr();
            if (length > deepestLength) {
                deepestLength = length;
                deepest = new Penetration(state, offset);
            }
        }

        return deepest;
    }

    /**
     * Pairs the penetrating part state with the offset computePenetration returned for it.
     */
    public record Penetration(GeoMultipartPartState state, Vec3 offset) {
        public GeoEntityPart<?> part() {
            return state.part();
        }
    }

    /**
     * Unlike findSupportingPart, this does not filter by slope angle, so steep surfaces are
     * returned too; the contact with the smallest absolute descent wins.
     */
    public static Optional<SupportContact> findSupport(GeoMultipartEntity multipart, Entity entity, AABB box) {
        Vec3 halfExtents = halfExtentsOf(box);
        var center = box.getCenter();
        // The probe box reaches SLIDE_CONTACT_DEPTH below the box so the broad phase includes
        // parts just under the feet.
        var probeBox = box.expandTowards(0.0, -SLIDE_CONTACT_DEPTH, 0.0);
        SupportContact closest = null;
        double closestDescent = Double.POSITIVE_INFINITY;

        for (var state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (!state.enclosingBoxIntersects(probeBox, 0.0) || !state.part().canSupport(entity)) {
                continue;
            }

            var hit = state.part().findSupportSurface(
                    state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z,
                    SLIDE_CONTACT_DEPTH, MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE
            );
            if (hit.isEmpty()) {
                continue;
            }

            double absoluteDescent = Math.abs(hit.get().descent());
            if (absoluteDescent < closestDescent) {
                closestDescent = absoluteDescent;
                closest = new SupportContact(state, hit.get().normal());
            }
        }

        return Optional.ofNullable(closest);
    }

    public record SupportContact(GeoMultipartPartState state, Vec3 normal) {
        /**
         * Angle between the normal and straight up; normal.y 0.8 gives about 36.87 degrees.
         * Clamping keeps rounding errors outside [-1, 1] away from acos.
         */
        public double slopeDegrees() {
            return Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, normal.y))));
        }

        public Vec3 downhillDirection() {
            return GeoMultipartCollisionSolver.downhillDirection(normal);
        }
    }

    /**
     * Same projection as projectMovementDownSlope, but a near-flat normal gives Vec3.ZERO.
     */
    static Vec3 downhillDirection(Vec3 normal) {
        var downhill = new Vec3(0.0, -1.0, 0.0).subtract(normal.scale(-normal.y));
        double length = downhill.length();
        return length < 1.0E-6 ? Vec3.ZERO : downhill.scale(1.0 / length);
    }

    /**
     * Without slope sliding, any upward-facing normal is standable; with it, the owner's angle
     * limit applies.
     */
    public static boolean isStandableSlope(GeoMultipartEntity owner, Vec3 normal) {
        if (!owner.hasMultipartSlopeSliding()) {
            return normal.y > 0.0;
        }
        return isStandableSlope(owner.getMultipartMaxStandableSlope(), normal);
    }

    /**
     * Example with a 45 degree limit: the minimum normal.y is about 0.7071, so normal.y 0.6 is not
     * standable. A limit of 0 demands normal.y of at least 1.
     */
    static boolean isStandableSlope(double maximumSlopeDegrees, Vec3 normal) {
        double clampedAngle = Math.max(0.0, Math.min(90.0, maximumSlopeDegrees));
        double minimumNormalY = Math.cos(Math.toRadians(clampedAngle));
        return normal.y >= minimumNormalY;
    }

    public static Optional<GeoMultipartPartState> findPreviousSupportingPart(GeoMultipartEntity multipart, Entity entity, AABB box) {
        return findSupportingPart(multipart, entity, box, true);
    }

    public static Optional<GeoMultipartPartState> findSupportingPart(GeoMultipartEntity multipart, Entity entity, AABB box) {
        return findSupportingPart(multipart, entity, box, false);
    }

    /**
     * previous selects each state's previousPose, so support is tested against the parts as they
     * were posed before their current pose.
     */
    private static Optional<GeoMultipartPartState> findSupportingPart(GeoMultipartEntity multipart, Entity entity, AABB box, boolean previous) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.getCenter();
        GeoMultipartPartState closest = null;
        double closestDescent = Double.POSITIVE_INFINITY;

        for (var state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (!state.part().canSupport(entity)) {
                continue;
            }
            var hit = state.part().findSupportSurface(
                    previous ? state.previousPose() : state.pose(), center, halfExtents.x, halfExtents.y,
                    halfExtents.z, SUPPORT_PROBE_DEPTH, MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE
            );
            if (hit.isEmpty() || !isStandableSlope(state.part().getOwner(), hit.get().normal())) {
                continue;
            }

            double absoluteDescent = Math.abs(hit.get().descent());
            if (absoluteDescent < closestDescent) {
                closestDescent = absoluteDescent;
                closest = state;
            }
        }

        return Optional.ofNullable(closest);
    }

    /**
     * Broad phase for all multipart entities the helper reports in the world. Each part's reach is
     * the sum of its absolute deltas, widening the test so parts that moved into the box are kept.
     * Returns the immutable List.of() when nothing matches, so callers must not add to the result.
     */
    public static List<GeoMultipartPartState> collectCollidableParts(CollisionGetter world, Entity entity, AABB searchBox) {
        List<GeoMultipartEntity> worldEntities = GeoMultipartServerHitHelper.multipartEntitiesIn(world);
        if (worldEntities.isEmpty()) {
            return List.of();
        }

        ArrayList<GeoMultipartPartState> parts = null;
        for (var multipart : worldEntities) {
            if (!GeoMultipartServerHitHelper.isMultipartCandidate(world, entity, multipart, searchBox)) {
                continue;
            }

            for (var state : GeoMultipartCollisionView.statesOf(multipart)) {
                if (!state.part().canCollideWith(entity)) {
                    continue;
                }
                double reach = Math.abs(state.deltaX()) + Math.abs(state.deltaY()) + Math.abs(state.deltaZ());
                if (!state.enclosingBoxIntersects(searchBox, reach)) {
                    continue;
                }

                if (parts == null) {
                    parts = new ArrayList<>();
                }
                parts.add(state);
            }
        }

        return parts == null ? List.of() : parts;
    }

    /**
     * Requires both boxes to overlap by at least MIN_SUPPORT_AXIS_OVERLAP on X and on Z, ignoring
     * Y. Ranges [0, 1] and [0.99995, 2] overlap by 5.0E-5, so that pair fails.
     */
    public static boolean hasSupportFootprint(AABB first, AABB second) {
        double xOverlap = Math.min(first.maxX, second.maxX) - Math.max(first.minX, second.minX);
        double zOverlap = Math.min(first.maxZ, second.maxZ) - Math.max(first.minZ, second.minZ);
        return xOverlap >= MIN_SUPPORT_AXIS_OVERLAP && zOverlap >= MIN_SUPPORT_AXIS_OVERLAP;
    }

    public static Vec3 halfExtentsOf(AABB box) {
        return new Vec3(
                (box.maxX - box.minX) * 0.5,
                (box.maxY - box.minY) * 0.5,
                (box.maxZ - box.minZ) * 0.5
        );
    }

    /**
     * Returns false for overlaps of at most 0.002 in length, the square root of the 4.0E-6 bound.
     * A zero component on this axis means the part does not push the box along it, and a matching
     * sign means the movement heads the way the overlap is resolved.
     */
    private static boolean shouldBypassEmbeddedContact(GeoMultipartPartState state, Vec3 center, Vec3 halfExtents, Direction.Axis axis, double desiredOffset) {
        var penetration = state.part().computePenetration(state.pose(), center, halfExtents.x, halfExtents.y, halfExtents.z);

        // Shallow overlaps are treated as ordinary surface contact.
        if (penetration.lengthSqr() <= 4.0E-6) {
            return false;
        }

        double penetrationOnAxis = switch (axis) {
            case X -> penetration.x;
            case Y -> penetration.y;
            case Z -> penetration.z;
        };

        return penetrationOnAxis == 0.0 || Math.signum(penetrationOnAxis) == Math.signum(desiredOffset);
    }

}
