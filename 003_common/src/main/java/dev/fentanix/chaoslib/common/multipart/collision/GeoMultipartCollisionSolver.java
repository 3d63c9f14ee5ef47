/*
 * Clips an entity's requested movement against the precise shapes of nearby multipart parts, and
 * answers related queries: overlap, penetration depth, vertical separation and which part supports
 * the entity. clipMovement gathers the parts once and sweeps the box one axis at a time: Y first,
 * then the horizontal axis with the larger requested magnitude, then the other, moving a local
 * center after each axis that a later sweep uses. resolveSlopeAscent runs after movement has been
 * resolved and may replace that result with a steep-face slide, a direct slope climb or a step-up,
 * each checked against vanilla and multipart occupancy. Every member is static and keeps no
 * mutable state between calls.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitboxMath;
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

/**
 * Resolves a moving collider against every compatible multipart shape in the
 * queried world. The solver is axis-separated: Y first, then the larger
 * horizontal axis, then the other horizontal axis.
 *
 * <p>Collision resolution first gathers every world-owned part near the
 * moving collider and uses a continuous sweep against those precise shapes.
 * Each axis stops at the earliest contact among all gathered parts.</p>
 */
public final class GeoMultipartCollisionSolver {

    /** Position-space resolver tolerance used to widen part search boxes. */
    private static final double SEARCH_MARGIN = 1.0e-7;

    /** Clearance left in front of a swept contact so the moving face rests exactly on the part. */
    private static final double CONTACT_BACKOFF = 1.0e-5;

    /** Small upward contact skin added to rises and step-up landings. */
    private static final double CONTACT_SKIN = 0.002;

    /**
     * Near-zero cutoff, also used against dot products and plain vector lengths, not only squared
     * values.
     */
    private static final double MIN_MOVEMENT_SQUARED = 1.0e-14;
    /**
     * Depth below the box searched when finding a carrier, a slope currently underfoot or a
     * supporting part; it also pads the part search region in resolveSlopeAscent.
     */
    private static final double SUPPORT_PROBE_DEPTH = 0.05;
    /** Minimal move-and-slide support probe once vanilla has no support under a steep part. */
    private static final double SLIDE_CONTACT_DEPTH = 0.004;
    /** Tolerance for keeping a support contact across small vertical discontinuities. */
    private static final double SLOPE_CONTACT_TOLERANCE = 0.08;
    /**
     * Bisection count for resolveVerticalSeparation; the answer lands within maxRise / 64 of the
     * exact separation, e.g. 1.0 / 64 = 0.015625.
     */
    private static final int VERTICAL_SEPARATION_STEPS = 6;
    /**
     * Bisection count for step-up height; with a 0.6 step limit the found height is within 0.6 /
     * 256 ≈ 0.0023 of the lowest clear height.
     */
    private static final int SLOPE_ASCENT_STEPS = 8;

    /** Roughly cos(85deg): faces steeper than this are treated as walls. */
    private static final double MIN_UPWARD_NORMAL_Y = 0.0872;

    /** Minimum overlap on each horizontal axis for two boxes to share a support footprint. */
    private static final double MIN_SUPPORT_AXIS_OVERLAP = 1.0e-4;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GeoMultipartCollisionSolver() {}

    /**
     * Clips the requested movement to the nearest valid axis-aligned response.
     * The returned vector can preserve movement on two axes when the third is
     * blocked, which is the behavior expected from wall sliding.
     */
    public static Vec3 clipMovement(CollisionGetter world, Entity entity, AABB box, Vec3 movement) {
        // Skips part gathering entirely for a negligible request, returning it untouched.
        if (movement.m_82556_() < MIN_MOVEMENT_SQUARED) {
            return movement;
        }

        // Parts are gathered once from a region built from the box, the whole movement and
        // SEARCH_MARGIN, and the same list serves all three axis sweeps.
        List<GeoMultipartPartState> parts = collectCollidableParts(world, entity,
                box.m_82369_(movement).m_82400_(SEARCH_MARGIN));
        // With no candidate parts there is nothing to clip against, so the already
        // vanilla-resolved movement passes through.
        if (parts.isEmpty()) {
            return movement;
        }

        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        // The multipart the entity is standing on; its parts are swept
        // horizontally without subtracting their own motion.
        GeoMultipartEntity carrier = findCarrier(parts, entity, center, halfExtents);
        double x = movement.f_82479_;
        double y = movement.f_82480_;
        double z = movement.f_82481_;

        // Vertical goes first so the horizontal sweeps start from the post-rise or post-fall
        // center; the center only moves when some vertical offset survives.
        if (y != 0.0) {
            y = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.Y, y);
            if (y != 0.0) {
                center = center.m_82520_(0.0, y, 0.0);
            }
        }

        // The larger horizontal request is clipped first, e.g. x = 0.1, z = -0.3 gives |x| < |z|,
        // so Z goes before X; equal magnitudes clip X first.
        boolean clipZFirst = Math.abs(x) < Math.abs(z);
        if (clipZFirst && z != 0.0) {
            z = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.Z, z);
            if (z != 0.0) {
                center = center.m_82520_(0.0, 0.0, z);
            }
        }

        // When Z went first no sweep follows X, so the center is only advanced after X when Z is
        // still pending.
        if (x != 0.0) {
            x = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.X, x);
            if (!clipZFirst && x != 0.0) {
                center = center.m_82520_(x, 0.0, 0.0);
            }
        }

        if (!clipZFirst && z != 0.0) {
            z = clipAxis(parts, carrier, center, halfExtents, Direction.Axis.Z, z);
        }

        // Each component is shortened independently, so a blocked axis becomes near zero while the
        // others keep their allowed offsets, which produces wall sliding.
        return new Vec3(x, y, z);
    }

    /**
     * Sweeps the box along one axis against every gathered part and returns the allowed offset of
     * smallest magnitude, keeping the sign of desiredOffset because contactTime is never negative;
     * with no hits the full desiredOffset is returned.
     */
    private static double clipAxis(List<GeoMultipartPartState> parts, GeoMultipartEntity carrier, Vec3 center,
            Vec3 halfExtents, Direction.Axis axis, double desiredOffset) {
        Vec3 movement = axisVector(axis, desiredOffset);
        double allowed = desiredOffset;
        for (GeoMultipartPartState state : parts) {
            // Horizontal sweeps are made relative to each part's own motion,
            // except for parts of the carrier the entity rides on.
            Vec3 sweepMovement = axis != Direction.Axis.Y && state.part().getOwner() != carrier
                    ? movement.m_82492_(state.deltaX(), 0.0, state.deltaZ())
                    : movement;
            // The sweep uses each part's current pose; the hit time is later scaled against
            // desiredOffset, not against the relative sweep vector.
            Optional<GeoMultipartSweepResult> hit = state.part().sweepAgainst(state.pose(), center,
                    halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_, sweepMovement);
            // A hit at time zero or earlier means the box already touches or overlaps the part at
            // the start; such a contact is ignored only when the part's push-out does not oppose
            // this move, so an embedded entity can still leave.
            if (hit.isEmpty()
                    || (hit.get().time() <= 0.0
                            && shouldBypassEmbeddedContact(state, center, halfExtents, axis, desiredOffset))) {
                continue;
            }

            // Stop earlier than the contact by a finite non-zero distance,
            // converted into sweep time for this axis.
            double contactTime = Math.max(0.0,
                    hit.get().time() - (CONTACT_BACKOFF / Math.max(Math.abs(desiredOffset), 1.0e-9)));
            // The backoff distance is turned into sweep time for this axis, e.g. desired 0.5 and
            // hit time 0.4 give 0.4 - 1e-5 / 0.5 = 0.39998, so 0.19999 is allowed; when the
            // backoff time exceeds the hit time, the result clamps to 0 and the axis is fully
            // blocked. The 1e-9 floor keeps the division finite.
            double partAllowed = desiredOffset * contactTime;
            // Comparing by magnitude lets the earliest contact among all parts win whichever
            // direction the axis moves.
            if (Math.abs(partAllowed) < Math.abs(allowed)) {
                allowed = partAllowed;
            }
        }
        return allowed;
    }

    /**
     * Returns the owner of the first part, in list order, that may support the entity and offers a
     * standable surface within SUPPORT_PROBE_DEPTH below the box; null means no carrier, so every
     * part's motion is subtracted in horizontal sweeps. Owners are cast to GeoMultipartEntity, so
     * supporting parts are expected to belong to one.
     */
    private static GeoMultipartEntity findCarrier(List<GeoMultipartPartState> parts, Entity entity,
            Vec3 center, Vec3 halfExtents) {
        for (GeoMultipartPartState state : parts) {
            if (!state.part().canSupport(entity)) {
                continue;
            }
            Optional<GeoMultipartHitboxMath.SupportSurface> hit = state.part().findSupportSurface(state.pose(),
                    center, halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_, SUPPORT_PROBE_DEPTH,
                    MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE);
            if (hit.isPresent() && isStandableSlope((GeoMultipartEntity) state.part().getOwner(), hit.get().normal())) {
                return (GeoMultipartEntity) state.part().getOwner();
            }
        }
        return null;
    }

    /**
     * Builds a vector with the offset on the chosen axis and zero on the other two; the switch
     * covers all three axes.
     */
    private static Vec3 axisVector(Direction.Axis axis, double value) {
        return switch (axis) {
            case X -> new Vec3(value, 0.0, 0.0);
            case Y -> new Vec3(0.0, value, 0.0);
            case Z -> new Vec3(0.0, 0.0, value);
        };
    }

    /** Returns whether the entity's collision volume intersects any multipart box. */
    public static boolean isOccupied(CollisionGetter world, Entity entity, AABB box) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        // The search region here is only margin-widened from the box itself;
        // collectCollidableParts still pads each part by its own per-tick motion.
        for (GeoMultipartPartState state : collectCollidableParts(world, entity, box.m_82400_(SEARCH_MARGIN))) {
            // Returns on the first intersecting part; part order does not change the answer.
            if (state.part().intersectsAabb(state.pose(), center, halfExtents.f_82479_, halfExtents.f_82480_,
                    halfExtents.f_82481_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adjusts a resolved movement for multipart surfaces: steep faces make the
     * entity slide, walkable faces are climbed directly and parts with step-up
     * enabled are stepped onto.
     */
    public static Vec3 resolveSlopeAscent(Entity entity, Vec3 desired, Vec3 resolved) {
        // Both horizontal amounts stay squared and are only compared with each other or with
        // squared candidates.
        double desiredHorizontal = desired.f_82479_ * desired.f_82479_ + desired.f_82481_ * desired.f_82481_;
        double resolvedHorizontal = resolved.f_82479_ * resolved.f_82479_ + resolved.f_82481_ * resolved.f_82481_;
        // The entity's m_274421_ value caps how high a walkable slope may lift the entity in one
        // move.
        double slopeMaxRise = entity.m_274421_();
        AABB startBox = entity.m_20191_();
        // The search region is built from the start box, the desired horizontal movement and the
        // larger of slopeMaxRise and the desired vertical offset, then padded by
        // SUPPORT_PROBE_DEPTH plus SEARCH_MARGIN so both the surface underfoot and the climb
        // height are covered.
        List<GeoMultipartPartState> parts = collectCollidableParts(entity.m_9236_(), entity,
                startBox.m_82363_(desired.f_82479_, Math.max(slopeMaxRise, desired.f_82480_), desired.f_82481_)
                        .m_82400_(SUPPORT_PROBE_DEPTH + SEARCH_MARGIN));
        Vec3 halfExtents = halfExtentsOf(startBox);

        // Steep-face handling takes precedence; whenever it produces a movement, slope climbing
        // and step-up are not tried.
        Vec3 steepSlide = resolveSteepSlopeMovement(entity, desired, resolved, startBox, halfExtents, parts);
        if (steepSlide != null) {
            return steepSlide;
        }

        // A real upward request, such as a jump of 0.42 exceeding CONTACT_SKIN, or a negligible
        // horizontal request leaves vanilla's result as it is.
        if (desired.f_82480_ > CONTACT_SKIN || desiredHorizontal < MIN_MOVEMENT_SQUARED) {
            return resolved;
        }

        Vec3 horizontalMovement = new Vec3(desired.f_82479_, 0.0, desired.f_82481_);
        // Start from vanilla's unstepped horizontal outcome and let every
        // validated continuation compete with it.
        Vec3 best = resolved;
        double bestHorizontal = resolvedHorizontal;
        // Each part contributes at most one candidate: a direct climb when it is already underfoot
        // as a walkable uphill face, otherwise possibly a step-up.
        for (GeoMultipartPartState state : parts) {
            if (!state.part().canSupport(entity)) {
                continue;
            }

            // Probes for support under the unmoved start box, not under the desired destination.
            Optional<GeoMultipartHitboxMath.SupportSurface> currentSupport = state.part().findSupportSurface(state.pose(),
                    startBox.m_82399_(), halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_,
                    SUPPORT_PROBE_DEPTH, MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE);
            if (currentSupport.isPresent()) {
                GeoMultipartHitboxMath.SupportSurface surface = currentSupport.get();
                Vec3 normal = surface.normal();
                // Negative when the horizontal request points against the horizontal part of the
                // face normal, that is, uphill.
                double uphillDot = desired.f_82479_ * normal.f_82479_ + desired.f_82481_ * normal.f_82481_;
                // Rise needed to follow the plane, e.g. desired z 0.2 on normal (0, 0.8, -0.6):
                // uphillDot = -0.12, rise = 0.12 / 0.8 = 0.15; a negative descent of -0.01 adds
                // 0.01 + 0.002 for 0.162.
                double rise = -uphillDot / normal.f_82480_
                        + (surface.descent() < 0.0 ? -surface.descent() + CONTACT_SKIN : 0.0);
                // The climb must be uphill, on a face the owner calls standable, and positive but
                // no more than slopeMaxRise.
                if (uphillDot < -MIN_MOVEMENT_SQUARED
                        && isStandableSlope((GeoMultipartEntity) state.part().getOwner(), normal)
                        && rise > 0.0 && rise <= slopeMaxRise) {
                    AABB candidateBox = startBox.m_82386_(desired.f_82479_, rise, desired.f_82481_);
                    Vec3 candidate = new Vec3(desired.f_82479_, rise, desired.f_82481_);
                    double horizontal = candidate.f_82479_ * candidate.f_82479_
                            + candidate.f_82481_ * candidate.f_82481_;
                    // The supporting part itself is excluded from the overlap test because the
                    // raised box rests on its surface; a candidate replaces the best only when it
                    // travels at least as far horizontally and is either clearly farther or
                    // higher.
                    if (GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.m_9236_(), entity, candidateBox)
                            && !isOccupiedExcept(entity.m_9236_(), entity, candidateBox, state)
                            && horizontal + MIN_MOVEMENT_SQUARED >= bestHorizontal
                            && (horizontal > bestHorizontal + MIN_MOVEMENT_SQUARED
                            || candidate.f_82480_ > best.f_82480_)) {
                        best = candidate;
                        bestHorizontal = horizontal;
                    }
                    // An already walkable face is ascended directly and is not
                    // also considered for a multipart step-up.
                    continue;
                }
            }

            // Owners are cast to GeoMultipartEntity here as in the other support checks.
            GeoMultipartEntity owner = (GeoMultipartEntity) state.part().getOwner();
            if (!owner.hasMultipartStepUp()) {
                continue;
            }
            // Derive the vertical rise from the actual horizontal sweep
            // intersection.
            double maxRise = owner.getMultipartStepUpHeight(state.part(), entity)
                    .resolve(entity.m_274421_(), entity.m_20206_());
            // Skips parts without a positive step height and parts that do not block the
            // horizontal move at the start height, since there is nothing to step over.
            if (maxRise <= 0.0 || !blocksHorizontalSweep(state, startBox, halfExtents, horizontalMovement)) {
                continue;
            }
            double low = 0.0;
            double high = maxRise;
            // If the move is still blocked at the full step height the obstacle is too tall and no
            // step is tried.
            if (blocksHorizontalSweep(state, startBox.m_82386_(0.0, high, 0.0), halfExtents, horizontalMovement)) {
                continue;
            }
            // Bisection keeps low at a blocked height and high at a clear one, so high converges
            // from above to the lowest clear height.
            for (int iteration = 0; iteration < SLOPE_ASCENT_STEPS; iteration++) {
                double middle = (low + high) * 0.5;
                AABB raisedProbe = startBox.m_82386_(0.0, middle, 0.0);
                if (blocksHorizontalSweep(state, raisedProbe, halfExtents, horizontalMovement)) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            // Adds CONTACT_SKIN but never exceeds the step limit, e.g. high 0.3047 with limit 0.6
            // gives 0.3067.
            double rise = Math.min(maxRise, high + CONTACT_SKIN);
            AABB raisedBox = startBox.m_82386_(0.0, rise, 0.0);
            // The horizontal move is re-clipped from the raised height against vanilla and
            // multipart shapes, so it may be shorter than requested.
            Vec3 steppedHorizontal = clipStepHorizontalMovement(entity, raisedBox, desired);
            // Find the surface the raised, horizontally moved box lands on.
            AABB raisedCandidateBox = raisedBox.m_82386_(steppedHorizontal.f_82479_, 0.0, steppedHorizontal.f_82481_);
            // Searching down by rise + CONTACT_SKIN reaches back to the starting height, so any
            // landing between the start and the raised height is found; no slope tolerance is
            // passed here.
            Optional<GeoMultipartHitboxMath.SupportSurface> support = state.part().findSupportSurface(state.pose(),
                    raisedCandidateBox.m_82399_(), halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_,
                    rise + CONTACT_SKIN, MIN_UPWARD_NORMAL_Y);
            if (support.isEmpty()) {
                continue;
            }
            GeoMultipartHitboxMath.SupportSurface surface = support.get();
            // Drops the box by a positive descent onto the found surface, e.g. rise 0.3067 with
            // descent 0.0547 lands at 0.252; a negative descent is treated as zero.
            double landedRise = rise - Math.max(0.0, surface.descent());
            // A landing no higher than CONTACT_SKIN is not a real step, and one above the step
            // limit plus skin is too high.
            if (landedRise <= CONTACT_SKIN || landedRise > maxRise + CONTACT_SKIN) {
                continue;
            }
            AABB candidateBox = startBox.m_82386_(steppedHorizontal.f_82479_, landedRise, steppedHorizontal.f_82481_);
            Vec3 normal = surface.normal();
            // The step must respect the owner's direction restriction, land on a standable face
            // and leave the destination free of vanilla shapes and of all parts except the one
            // stepped onto.
            if (allowsStepDirection(owner.restrictsMultipartStepUpDirection(state.part(), entity), normal,
                    steppedHorizontal)
                    && isStandableSlope(owner, normal)
                    && GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.m_9236_(), entity, candidateBox)
                    && !isOccupiedExcept(entity.m_9236_(), entity, candidateBox, state)) {
                Vec3 candidate = new Vec3(steppedHorizontal.f_82479_, landedRise, steppedHorizontal.f_82481_);
                double horizontal = candidate.f_82479_ * candidate.f_82479_
                        + candidate.f_82481_ * candidate.f_82481_;
                // Prefer farther horizontal travel; on a tie, prefer the
                // higher candidate.
                if (horizontal + MIN_MOVEMENT_SQUARED >= bestHorizontal
                        && (horizontal > bestHorizontal + MIN_MOVEMENT_SQUARED
                        || candidate.f_82480_ > best.f_82480_)) {
                    best = candidate;
                    bestHorizontal = horizontal;
                }
            }
        }
        // Either vanilla's result or the winning candidate; a candidate's vertical component is
        // its climb or landing rise.
        return best;
    }

    /**
     * Any sweep hit, including one at time zero, counts as blocking; unlike clipAxis there is no
     * embedded-contact bypass and no subtraction of part motion.
     */
    private static boolean blocksHorizontalSweep(GeoMultipartPartState state, AABB startBox, Vec3 halfExtents,
            Vec3 horizontalMovement) {
        return state.part().sweepAgainst(state.pose(), startBox.m_82399_(), halfExtents.f_82479_,
                halfExtents.f_82480_, halfExtents.f_82481_, horizontalMovement).isPresent();
    }

    /**
     * Clips the horizontal part of the desired movement from a raised box,
     * first with vanilla's own collision handling and then against multipart
     * shapes.
     */
    private static Vec3 clipStepHorizontalMovement(Entity entity, AABB raisedBox, Vec3 desired) {
        // The vertical component is dropped; the step height was already applied to the raised
        // box.
        Vec3 horizontal = new Vec3(desired.f_82479_, 0.0, desired.f_82481_);
        AABB searchBox = raisedBox.m_82369_(horizontal);
        // Vanilla-side clipping of the horizontal move runs first with the shapes the level gives
        // for this region; its output, not the raw request, is then clipped against parts by
        // clipMovement, which gathers its own parts and carrier.
        List<VoxelShape> entityShapes = entity.m_9236_().m_183134_(entity, searchBox);
        Vec3 vanillaResolved = Entity.m_198894_(entity, horizontal, raisedBox, entity.m_9236_(), entityShapes);
        return clipMovement(entity.m_9236_(), entity, raisedBox, vanillaResolved);
    }

    /**
     * When restricted, a step is only allowed onto a level face or onto a face
     * whose horizontal normal points against the movement.
     */
    static boolean allowsStepDirection(boolean restricted, Vec3 normal, Vec3 movement) {
        // Without a restriction every face that passed the other checks is allowed.
        if (!restricted) {
            return true;
        }
        // A face is level when its normal has almost no horizontal part; otherwise the movement
        // must point into the face, e.g. move (0.2, 0, 0) on normal (-0.6, 0.8, 0) gives -0.12 and
        // passes, while normal (0.6, 0.8, 0) gives 0.12 and fails.
        double horizontalNormalSquared = normal.f_82479_ * normal.f_82479_ + normal.f_82481_ * normal.f_82481_;
        return horizontalNormalSquared <= MIN_MOVEMENT_SQUARED
                || movement.f_82479_ * normal.f_82479_ + movement.f_82481_ * normal.f_82481_ < -MIN_MOVEMENT_SQUARED;
    }

    /**
     * A non-standable face gives vanilla no support, so the movement on it is
     * decided here: jumps keep their rise without uphill movement, otherwise
     * the movement slides down the slope. Returns null when vanilla ground
     * support exists or no steep face is touched.
     */
    private static Vec3 resolveSteepSlopeMovement(Entity entity, Vec3 desired, Vec3 resolved,
            AABB startBox, Vec3 halfExtents, List<GeoMultipartPartState> parts) {
        // When vanilla already supports the entity this handling stays off and later logic decides
        // the movement.
        if (hasVanillaGroundSupport(entity, startBox)) {
            return null;
        }

        // Tracks the non-standable face with the smallest absolute descent, the one the box is
        // closest to resting on.
        GeoMultipartPartState steepState = null;
        Vec3 steepNormal = null;
        double closestDescent = Double.POSITIVE_INFINITY;
        Vec3 center = startBox.m_82399_();
        for (GeoMultipartPartState state : parts) {
            if (!state.part().canSupport(entity)) {
                continue;
            }
            Optional<GeoMultipartHitboxMath.SupportSurface> support = state.part().findSupportSurface(state.pose(),
                    center, halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_, SLIDE_CONTACT_DEPTH,
                    MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE);
            // Only faces that the owner does not call standable are considered here; walkable ones
            // are left to the climb logic.
            if (support.isEmpty()
                    || isStandableSlope((GeoMultipartEntity) state.part().getOwner(), support.get().normal())) {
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

        GeoMultipartEntity owner = (GeoMultipartEntity) steepState.part().getOwner();
        // A jump on a steep face keeps its vertical speed but loses uphill horizontal movement.
        if (desired.f_82480_ > CONTACT_SKIN) {
            Vec3 jump = preserveJumpWhileRejectingUphillMovement(desired, steepNormal,
                    owner.getMultipartMaxSlopeSlideSpeed());
            // A blocked jump destination falls back to vanilla's resolved movement rather than to
            // a slide.
            return canApplySlopeMovement(entity, startBox, jump, steepState) ? jump : resolved;
        }

        // No extra acceleration is passed, so only the existing downhill part of the request,
        // capped by the owner's slide speed, plus its lateral part survive.
        Vec3 candidate = projectMovementDownSlope(desired, steepNormal, 0.0, owner.getMultipartMaxSlopeSlideSpeed());
        if (canApplySlopeMovement(entity, startBox, candidate, steepState)) {
            return candidate;
        }
        // Tried only after the projected request is blocked; if this is blocked too, vanilla's
        // resolved movement is returned.
        Vec3 fallback = projectMovementDownSlope(Vec3.f_82478_, steepNormal, 0.0,
                owner.getMultipartMaxSlopeSlideSpeed());
        return canApplySlopeMovement(entity, startBox, fallback, steepState) ? fallback : resolved;
    }

    /**
     * Both conditions are required: the entity's m_20096_ flag and vanilla collision in the box
     * derived with -SLIDE_CONTACT_DEPTH on the vertical axis.
     */
    public static boolean hasVanillaGroundSupport(Entity entity, AABB box) {
        return entity.m_20096_() && !GeoMultipartServerHitHelper.isVanillaSpaceEmpty(
                entity.m_9236_(), entity, box.m_82386_(0.0, -SLIDE_CONTACT_DEPTH, 0.0));
    }

    /**
     * Checks the destination against vanilla shapes and every part except the steep one, whose
     * surface the box is sliding along.
     */
    private static boolean canApplySlopeMovement(Entity entity, AABB startBox, Vec3 movement,
            GeoMultipartPartState support) {
        AABB candidateBox = startBox.m_82383_(movement);
        return GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.m_9236_(), entity, candidateBox)
                && !isOccupiedExcept(entity.m_9236_(), entity, candidateBox, support);
    }

    /**
     * Projects movement onto the slope plane and adds the given acceleration
     * downhill. Only the downhill component is clamped and capped; the lateral
     * component is never scaled.
     */
    static Vec3 projectMovementDownSlope(Vec3 desired, Vec3 normal, double slideAcceleration,
            double maximumSlideSpeed) {
        // Derives the downhill direction from the face normal; the same construction appears in
        // downhillDirection.
        Vec3 downhill = new Vec3(0.0, -1.0, 0.0).m_82546_(normal.m_82490_(-normal.f_82480_));
        double downhillLength = downhill.m_82553_();
        // When the derived downhill vector is near zero, as on a level face, the request is
        // returned unprojected and uncapped.
        if (downhillLength < MIN_MOVEMENT_SQUARED) {
            return desired;
        }
        downhill = downhill.m_82490_(1.0 / downhillLength);

        Vec3 tangent = desired.m_82546_(normal.m_82490_(desired.m_82526_(normal)));
        double downhillSpeed = tangent.m_82526_(downhill);
        Vec3 lateral = tangent.m_82546_(downhill.m_82490_(downhillSpeed));
        // An uphill request is clamped to zero downhill speed before acceleration is added, and a
        // negative acceleration counts as zero.
        double acceleratedSpeed = Math.max(0.0, downhillSpeed) + Math.max(0.0, slideAcceleration);
        // Caps the speed, e.g. 0.5 with maximum 0.3 gives 0.3; a negative maximum stops downhill
        // sliding entirely while the lateral part is kept.
        double cappedSpeed = Math.min(Math.max(0.0, maximumSlideSpeed), acceleratedSpeed);
        return lateral.m_82549_(downhill.m_82490_(cappedSpeed));
    }

    /**
     * Keeps the vertical jump component, drops any uphill horizontal movement
     * and caps the downhill horizontal speed.
     */
    static Vec3 preserveJumpWhileRejectingUphillMovement(Vec3 desired, Vec3 normal, double maximumSlideSpeed) {
        // A surface normal's horizontal part points away from the face, which is downhill.
        Vec3 horizontalDownhill = new Vec3(normal.f_82479_, 0.0, normal.f_82481_);
        double horizontalLength = horizontalDownhill.m_82553_();
        // A level normal has no downhill direction, so the request is returned untouched, jump
        // included.
        if (horizontalLength < MIN_MOVEMENT_SQUARED) {
            return desired;
        }
        horizontalDownhill = horizontalDownhill.m_82490_(1.0 / horizontalLength);
        double downhillSpeed = desired.m_82526_(horizontalDownhill);
        Vec3 lateral = new Vec3(desired.f_82479_, 0.0, desired.f_82481_)
                .m_82546_(horizontalDownhill.m_82490_(downhillSpeed));
        // Uphill speed becomes zero and downhill speed is capped, e.g. 0.4 with maximum 0.25 gives
        // 0.25, while -0.3 gives 0.
        double retainedSpeed = Math.min(Math.max(0.0, maximumSlideSpeed), Math.max(0.0, downhillSpeed));
        Vec3 retainedHorizontal = lateral.m_82549_(horizontalDownhill.m_82490_(retainedSpeed));
        // The vertical component is copied exactly, so the jump strength never changes.
        return new Vec3(retainedHorizontal.f_82479_, desired.f_82480_, retainedHorizontal.f_82481_);
    }

    /**
     * Parts are excluded by part identity, not by state object, so a state of the excluded part
     * never counts as occupying.
     */
    private static boolean isOccupiedExcept(CollisionGetter world, Entity entity, AABB box, GeoMultipartPartState excluded) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        for (GeoMultipartPartState state : collectCollidableParts(world, entity, box.m_82400_(SEARCH_MARGIN))) {
            if (state.part() != excluded.part()
                    && state.part().intersectsAabb(state.pose(), center, halfExtents.f_82479_, halfExtents.f_82480_,
                    halfExtents.f_82481_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the smallest upward offset, up to maxRise, that separates the box
     * from the part. Returns 0 when the box does not overlap the part or is
     * still overlapping at maxRise.
     */
    public static double resolveVerticalSeparation(GeoMultipartPartState state, AABB box, double maxRise) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        // A box already clear of the part needs no lift.
        if (!state.part().intersectsAabb(state.pose(), center, halfExtents.f_82479_, halfExtents.f_82480_,
                halfExtents.f_82481_)) {
            return 0.0;
        }
        // If the box still overlaps at maxRise, no lift within the limit helps, so 0 is returned
        // as well.
        if (state.part().intersectsAabb(state.pose(), center.m_82520_(0.0, maxRise, 0.0),
                halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_)) {
            return 0.0;
        }

        double low = 0.0;
        double high = maxRise;
        // Bisection keeps low overlapping and high clear; the returned high is always a tested
        // clear height, e.g. maxRise 1.0 leaves at most 1/64 of extra lift.
        for (int iteration = 0; iteration < VERTICAL_SEPARATION_STEPS; iteration++) {
            double middle = (low + high) * 0.5;
            if (state.part().intersectsAabb(state.pose(), center.m_82520_(0.0, middle, 0.0),
                    halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return high;
    }

    /** Returns the correction offset of the deepest part overlap, or zero if there is none. */
    public static Vec3 resolvePenetration(GeoMultipartEntity multipart, Entity entity, AABB box) {
        // Returns the offset of the deepest overlap only; other overlaps are left for further
        // calls.
        Penetration deepest = resolveDeepestPenetration(multipart, entity, box);
        return deepest == null ? Vec3.f_82478_ : deepest.offset();
    }

    /**
     * Looks only at this multipart's states and picks the offset with the largest m_82556_ value;
     * zero offsets are never chosen, ties keep the first, and null means no overlap.
     */
    public static Penetration resolveDeepestPenetration(GeoMultipartEntity multipart, Entity entity, AABB box) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        Penetration deepest = null;
        double deepestLength = 0.0;
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            // No motion padding is applied here, unlike collectCollidableParts, so only parts
            // whose enclosing box already meets the collider are tested.
            if (!state.enclosingBoxIntersects(box, 0.0) || !state.part().canCollideWith(entity)) {
                continue;
            }
            Vec3 offset = state.part().computePenetration(state.pose(), center,
                    halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_);
            double length = offset.m_82556_();
            if (length > deepestLength) {
                deepestLength = length;
                deepest = new Penetration(state, offset);
            }
        }
        return deepest;
    }

    /** One multipart overlap and the offset that moves the collider out of it. */
    public record Penetration(GeoMultipartPartState state, Vec3 offset) {
        /**
         * Shortcut to the part behind the stored state.
         */
        public GeoEntityPart<?> part() {
            return state.part();
        }
    }

    /**
     * Finds the support surface a moving collider is actually touching, if any,
     * preferring the surface with the smallest descent.
     */
    public static Optional<SupportContact> findSupport(GeoMultipartEntity multipart, Entity entity, AABB box) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        // The probe region comes from the box and -SLIDE_CONTACT_DEPTH, used only to skip parts
        // whose enclosing box cannot reach it.
        AABB probeBox = box.m_82363_(0.0, -SLIDE_CONTACT_DEPTH, 0.0);
        SupportContact closest = null;
        double closestTime = Double.POSITIVE_INFINITY;
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (!state.enclosingBoxIntersects(probeBox, 0.0) || !state.part().canSupport(entity)) {
                continue;
            }
            Optional<GeoMultipartHitboxMath.SupportSurface> hit = state.part().findSupportSurface(state.pose(),
                    center, halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_, SLIDE_CONTACT_DEPTH,
                    MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE);
            // Unlike findSupportingPart there is no standability check, so steep faces can be
            // reported too; the smallest absolute descent wins and ties keep the first.
            if (hit.isEmpty()) {
                continue;
            }
            double absoluteDescent = Math.abs(hit.get().descent());
            if (absoluteDescent < closestTime) {
                closestTime = absoluteDescent;
                closest = new SupportContact(state, hit.get().normal());
            }
        }
        return Optional.ofNullable(closest);
    }

    /**
     * A supporting part state with the surface normal used for slope queries.
     */
    public record SupportContact(GeoMultipartPartState state, Vec3 normal) {
        public double slopeDegrees() {
            // Clamping the normal's vertical part into [-1, 1] keeps acos from returning NaN on
            // rounding, e.g. 0.8 gives about 36.87 degrees and 1.0 gives 0.
            return Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, this.normal.f_82480_))));
        }

        public Vec3 downhillDirection() {
            return GeoMultipartCollisionSolver.downhillDirection(this.normal);
        }
    }

    /**
     * Unlike projectMovementDownSlope this uses a 1e-6 cutoff and returns Vec3.f_82478_ instead of
     * falling back to the input.
     */
    static Vec3 downhillDirection(Vec3 normal) {
        Vec3 downhill = new Vec3(0.0, -1.0, 0.0).m_82546_(normal.m_82490_(-normal.f_82480_));
        double length = downhill.m_82553_();
        return length < 1.0e-6 ? Vec3.f_82478_ : downhill.m_82490_(1.0 / length);
    }

    /**
     * Owner-authored slope policy. Without slope sliding any upward-facing
     * surface is standable; otherwise the owner's maximum standable slope
     * applies.
     */
    public static boolean isStandableSlope(GeoMultipartEntity owner, Vec3 normal) {
        // Without slope sliding any upward-facing normal counts, however steep; callers' support
        // searches already limit faces by MIN_UPWARD_NORMAL_Y.
        if (!owner.hasMultipartSlopeSliding()) {
            return normal.f_82480_ > 0.0;
        }
        return isStandableSlope(owner.getMultipartMaxStandableSlope(), normal);
    }

    static boolean isStandableSlope(double maximumSlopeDegrees, Vec3 normal) {
        // The angle is clamped to [0, 90], e.g. 45 degrees requires a normal vertical part of at
        // least about 0.7071; 0 accepts only a fully upright normal.
        double clampedAngle = Math.max(0.0, Math.min(90.0, maximumSlopeDegrees));
        double minimumNormalY = Math.cos(Math.toRadians(clampedAngle));
        return normal.f_82480_ >= minimumNormalY;
    }

    /** Finds a supporting part using each part's previous pose. */
    public static Optional<GeoMultipartPartState> findPreviousSupportingPart(GeoMultipartEntity multipart,
            Entity entity, AABB box) {
        // Uses previousPose, the same search but against where each part was before its latest
        // move.
        return findSupportingPart(multipart, entity, box, true);
    }

    public static Optional<GeoMultipartPartState> findSupportingPart(
            GeoMultipartEntity multipart, Entity entity, AABB box) {
        return findSupportingPart(multipart, entity, box, false);
    }

    private static Optional<GeoMultipartPartState> findSupportingPart(
            GeoMultipartEntity multipart, Entity entity, AABB box, boolean previous) {
        Vec3 halfExtents = halfExtentsOf(box);
        Vec3 center = box.m_82399_();
        GeoMultipartPartState closest = null;
        double closestTime = Double.POSITIVE_INFINITY;
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (!state.part().canSupport(entity)) {
                continue;
            }
            // The pose chosen by the flag is the only difference between the two public variants.
            Optional<GeoMultipartHitboxMath.SupportSurface> hit = state.part().findSupportSurface(
                    previous ? state.previousPose() : state.pose(), center, halfExtents.f_82479_, halfExtents.f_82480_,
                    halfExtents.f_82481_, SUPPORT_PROBE_DEPTH, MIN_UPWARD_NORMAL_Y, SLOPE_CONTACT_TOLERANCE);
            // Among standable surfaces the smallest absolute descent wins, ties keeping the
            // earliest state.
            if (!hit.isEmpty()
                    && isStandableSlope((GeoMultipartEntity) state.part().getOwner(), hit.get().normal())) {
                double absoluteDescent = Math.abs(hit.get().descent());
                if (absoluteDescent < closestTime) {
                    closestTime = absoluteDescent;
                    closest = state;
                }
            }
        }
        return Optional.ofNullable(closest);
    }

    /** Finds all loaded multipart shapes close enough to affect this collider. */
    public static List<GeoMultipartPartState> collectCollidableParts(CollisionGetter world, Entity entity, AABB searchBox) {
        // With no multipart entities in the world, an immutable empty list is returned
        // immediately.
        List<GeoMultipartEntity> worldEntities = GeoMultipartServerHitHelper.multipartEntitiesIn(world);
        if (worldEntities.isEmpty()) {
            return List.of();
        }

        // The list is only allocated once a part qualifies; callers get either this mutable list
        // or an immutable empty one.
        ArrayList<GeoMultipartPartState> parts = null;
        for (GeoMultipartEntity multipart : worldEntities) {
            if (!GeoMultipartServerHitHelper.isMultipartCandidate(world, entity, multipart, searchBox)) {
                continue;
            }
            for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
                if (!state.part().canCollideWith(entity)) {
                    continue;
                }
                // Pads each part's enclosing box by the summed absolute per-tick motion, e.g.
                // deltas (0.3, -0.1, 0.2) give 0.6, so a fast-moving part is still gathered.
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
     * Both horizontal overlaps must reach MIN_SUPPORT_AXIS_OVERLAP; boxes touching only at an edge
     * have zero overlap and fail.
     */
    public static boolean hasSupportFootprint(AABB first, AABB second) {
        double xOverlap = Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_);
        double zOverlap = Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_);
        return xOverlap >= MIN_SUPPORT_AXIS_OVERLAP && zOverlap >= MIN_SUPPORT_AXIS_OVERLAP;
    }

    /**
     * Half the difference between each pair of opposite bounds, e.g. bounds 0 and 0.6 give 0.3.
     */
    public static Vec3 halfExtentsOf(AABB box) {
        return new Vec3((box.f_82291_ - box.f_82288_) * 0.5, (box.f_82292_ - box.f_82289_) * 0.5,
                (box.f_82293_ - box.f_82290_) * 0.5);
    }

    /**
     * Decides whether a contact found at time zero may be ignored, based on the part's push-out
     * offset at the start position.
     */
    private static boolean shouldBypassEmbeddedContact(GeoMultipartPartState state, Vec3 center, Vec3 halfExtents,
            Direction.Axis axis, double desiredOffset) {
        Vec3 penetration = state.part().computePenetration(state.pose(), center,
                halfExtents.f_82479_, halfExtents.f_82480_, halfExtents.f_82481_);
        // A push-out this small counts as resting contact, so the hit is kept and the box stays
        // put.
        if (penetration.m_82556_() <= 4.0e-6) {
            return false;
        }

        double penetrationOnAxis = switch (axis) {
            case X -> penetration.f_82479_;
            case Y -> penetration.f_82480_;
            case Z -> penetration.f_82481_;
        };
        // A push-out with no component on this axis, or one pointing the way the box moves, lets
        // the box leave; e.g. push-out y +0.05 while moving y -0.08 has opposite signs, so the hit
        // is kept.
        return penetrationOnAxis == 0.0
                || Math.signum(penetrationOnAxis) == Math.signum(desiredOffset);
    }
}
