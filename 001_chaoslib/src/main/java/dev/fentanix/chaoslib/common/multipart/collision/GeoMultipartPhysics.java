/*
 * Moves nearby entities in response to the animated parts of a multipart owner each tick. Entities
 * are gathered from a box covering both the previous and current part poses, plus riders
 * remembered from earlier ticks. Each one is then carried by the motion of the surface it stands
 * on, lifted by a part sweeping into it, slid down a steep supporting face, or pushed out of
 * penetration, in that order of preference. Two weak, synchronized maps shared by all multiparts
 * hold per-entity slide speed and the last carrying bone. Each entry is tagged with its owning
 * multipart, and removal only touches entries of the calling multipart. Players are simulated only
 * on the client side and other entities only on the server side.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPushBehaviour;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitboxMath;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;

public final class GeoMultipartPhysics {
    /**
     * Threshold on squared length, so movements shorter than 1e-6 count as no movement and are
     * ignored.
     */
    private static final double MIN_DELTA_SQUARED = 1.0e-12;
    private static final double SEARCH_MARGIN = 1.0;
    /**
     * Surface deltas longer than this per tick (16 when squared) are rejected by carrying and
     * swept support rather than applied.
     */
    private static final double MAX_CARRY_DISTANCE = 4.0;
    /**
     * Small clearance added to corrective moves and used as the tolerance for penetration depth,
     * upward velocity and surface motion.
     */
    private static final double SKIN_WIDTH = 0.002;
    /**
     * Penetration deeper than this lets a multipart that frees stuck entities separate them even
     * when its push behaviour would not.
     */
    private static final double STUCK_DEPTH = 0.05;
    private static final double MIN_UPWARD_NORMAL_Y = 0.0872;
    /**
     * Floor for riseBudget, so a part that is not rising still allows a small lift onto its
     * surface.
     */
    private static final double MIN_RISE_BUDGET = 0.02;

    /**
     * Weak keys mean an entity that is no longer referenced elsewhere drops out of both maps
     * without explicit cleanup.
     */
    private static final Map<class_1297, SlideState> SLIDE_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<class_1297, CarrySupport> CARRY_SUPPORTS = Collections.synchronizedMap(new WeakHashMap<>());

    private GeoMultipartPhysics() {
    }

    public static void tick(GeoMultipartEntity multipart) {
        if (!(multipart instanceof class_1297 owner) || owner.method_31481()) return;
        List<? extends GeoMultipartPartState> states = GeoMultipartCollisionView.statesOf(multipart);
        if (states.isEmpty()) return;
        class_1937 level = owner.method_37908();
        boolean clientSide = level.field_9236;
        // The search box is the union of the current broad-phase box and every part's box at its
        // previous pose, grown by one block, so parts that moved away this tick still reach the
        // entities they left.
        class_238 searchBounds = sweptBroadPhase(multipart, states).method_1014(SEARCH_MARGIN);
        LinkedHashSet<class_1297> entities = new LinkedHashSet<>(level.method_8333(owner, searchBounds, candidate ->
                shouldSimulate(candidate, clientSide)));
        addRememberedRiders(multipart, clientSide, entities);
        if (entities.isEmpty()) return;

        for (class_1297 entity : entities) {
            // An entity already remembered as carried gets carried first, and if it is still
            // remembered afterwards the other responses are skipped. An entity that is not
            // remembered, or was forgotten by that call, goes through carry detection and then
            // swept support, sliding and push-out, and the first one that claims it ends its turn.
            if (hasCarrySupport(entity, multipart)) {
                applyCarry(multipart, entity);
                if (hasCarrySupport(entity, multipart)) continue;
            }
            applyCarry(multipart, entity);
            if (hasCarrySupport(entity, multipart) ||
                    applySweptSupport(multipart, entity) ||
                    applySlopeSliding(multipart, entity)) {
                continue;
            }
            applyPushOut(multipart, entity);
        }
    }

    private static class_238 sweptBroadPhase(
            GeoMultipartEntity multipart,
            List<? extends GeoMultipartPartState> states
    ) {
        class_238 bounds = multipart.getMultipartBroadPhaseBoundingBox();
        for (GeoMultipartPartState state : states) {
            bounds = bounds.method_991(state.part().computeEnclosingBox(state.previousPose()));
        }
        return bounds;
    }

    private static void addRememberedRiders(
            GeoMultipartEntity multipart,
            boolean clientSide,
            Set<class_1297> entities
    ) {
        // Remembered riders keep carry continuity when they leave the swept search box between ticks.
        synchronized (CARRY_SUPPORTS) {
            for (Map.Entry<class_1297, CarrySupport> entry : CARRY_SUPPORTS.entrySet()) {
                class_1297 entity = entry.getKey();
                CarrySupport support = entry.getValue();
                if (support.owner == multipart && shouldSimulate(entity, clientSide)) {
                    entities.add(entity);
                }
            }
        }
    }

    /**
     * Returns true when it has taken over the entity's motion for this tick. Disabled sliding,
     * ground support under the entity, or a standable slope discard the slide state. A missing
     * support contact only refreshes the state's tick, so speed survives a brief loss of contact.
     */
    public static boolean applySlopeSliding(
            GeoMultipartEntity multipart,
            class_1297 entity
    ) {
        if (!multipart.hasMultipartSlopeSliding()) {
            clearSlideState(entity, multipart);
            return false;
        }
        if (GeoMultipartCollisionSolver.hasVanillaGroundSupport(entity, entity.method_5829())) {
            clearSlideState(entity, multipart);
            return false;
        }

        Optional<GeoMultipartCollisionSolver.SupportContact> support =
                GeoMultipartCollisionSolver.findSupport(multipart, entity, entity.method_5829());
        if (support.isEmpty()) {
            retainSlideState(entity, multipart);
            return false;
        }

        GeoMultipartCollisionSolver.SupportContact contact = support.get();
        double slope = contact.slopeDegrees();
        if (slope <= multipart.getMultipartMaxStandableSlope()) {
            clearSlideState(entity, multipart);
            return false;
        }
        // A degenerate downhill direction gives no slide, but the stored state is left untouched.
        if (contact.downhillDirection().method_1027() < MIN_DELTA_SQUARED) return false;
        class_243 currentVelocity = entity.method_18798();
        // An entity rising faster than the skin width is treated as airborne: no sliding velocity
        // is set, but true is returned so push-out does not run.
        if (currentVelocity.field_1351 > SKIN_WIDTH) {
            retainSlideState(entity, multipart);
            entity.method_24830(false);
            return true;
        }

        class_243 slidingVelocity = accelerateSlideVelocity(
                multipart,
                entity,
                currentVelocity,
                contact.normal(),
                multipart.getMultipartSlopeSlideAcceleration(),
                multipart.getMultipartMaxSlopeSlideSpeed()
        );
        entity.method_18799(slidingVelocity);
        entity.method_24830(true);
        return true;
    }

    /**
     * The stored speed is restarted when there is none, when it belongs to another multipart, or
     * when it was last touched more than 2 ticks ago. It is advanced at most once per entity tick,
     * so repeated calls in one tick do not compound. Example: stored 0.1, current downhill 0.05,
     * acceleration 0.02, max 0.3 gives target 0.12, and 0.07 is passed on as the required
     * acceleration.
     */
    private static class_243 accelerateSlideVelocity(
            GeoMultipartEntity multipart,
            class_1297 entity,
            class_243 currentVelocity,
            class_243 normal,
            double acceleration,
            double maximumSpeed
    ) {
        class_243 downhill = GeoMultipartCollisionSolver.downhillDirection(normal);
        // Motion pointing uphill counts as zero downhill speed rather than a negative one.
        double currentDownhillSpeed = Math.max(0.0, currentVelocity.method_1026(downhill));
        double targetSpeed;
        // Each slide-state read-modify-write stays atomic under the map lock.
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            if (state == null || state.owner != multipart || entity.field_6012 - state.lastTick > 2) {
                // The tick is seeded one behind the current tick so the update below runs on this
                // first tick.
                state = new SlideState(multipart, currentDownhillSpeed, entity.field_6012 - 1);
                SLIDE_STATES.put(entity, state);
            }
            if (state.lastTick != entity.field_6012) {
                state.speed = nextSlideSpeed(state.speed, currentDownhillSpeed, acceleration, maximumSpeed);
                state.lastTick = entity.field_6012;
            }
            targetSpeed = state.speed;
        }
        double requiredAcceleration = Math.max(0.0, targetSpeed - currentDownhillSpeed);
        return GeoMultipartCollisionSolver.projectMovementDownSlope(
                currentVelocity, normal, requiredAcceleration, maximumSpeed
        );
    }

    /**
     * Grows from the larger of the stored and measured speeds, then clamps; negative acceleration
     * or maximum are treated as zero. Example: stored 0.25, current 0.28, acceleration 0.05, max
     * 0.3 gives min(0.3, 0.33) = 0.3.
     */
    static double nextSlideSpeed(
            double storedSpeed,
            double currentSpeed,
            double acceleration,
            double maximumSpeed
    ) {
        return Math.min(
                Math.max(0.0, maximumSpeed),
                Math.max(storedSpeed, currentSpeed) + Math.max(0.0, acceleration)
        );
    }

    /**
     * Removes the entity's slide state only if this multipart owns it.
     */
    private static void clearSlideState(class_1297 entity, GeoMultipartEntity multipart) {
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            if (state != null && state.owner == multipart) SLIDE_STATES.remove(entity);
        }
    }

    /**
     * Keeps an owned state from going stale, which would otherwise reset its speed after more than
     * 2 ticks.
     */
    private static void retainSlideState(class_1297 entity, GeoMultipartEntity multipart) {
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            if (state != null && state.owner == multipart) state.lastTick = entity.field_6012;
        }
    }

    private static final class SlideState {
        private final GeoMultipartEntity owner;
        private double speed;
        private int lastTick;

        private SlideState(GeoMultipartEntity owner, double speed, int lastTick) {
            this.owner = owner;
            this.speed = speed;
            this.lastTick = lastTick;
        }
    }

    /**
     * Support is detected against the previous pose, and a carry-permitted part refreshes the
     * memory. Without detection, a remembered bone is looked up again by name while the gap stays
     * within the grace ticks. Example: grace 3, last supported at tick 100, so ticks up to 103
     * still carry and tick 104 forgets. The entity then moves by how its bottom-centre point on
     * the surface moved between poses.
     */
    public static void applyCarry(GeoMultipartEntity multipart, class_1297 entity) {
        Optional<GeoMultipartPartState> detectedSupport =
                GeoMultipartCollisionSolver.findPreviousSupportingPart(
                        multipart, entity, entity.method_5829()
                );
        GeoMultipartPartState state = detectedSupport
                .filter(candidate -> multipart.canMultipartCarry(candidate.part(), entity))
                .orElse(null);
        CarrySupport remembered = supportOf(entity, multipart);
        if (state != null) {
            rememberSupport(entity, multipart, state);
        } else if (remembered != null && entity.field_6012 - remembered.lastSupportedTick
                <= multipart.getMultipartCarryGraceTicks()) {
            // May still be null if no current part tracks that bone, in which case nothing is
            // moved.
            state = findState(multipart, remembered.boneName);
        } else {
            forgetSupport(entity, multipart);
        }
        if (state == null) return;
        class_238 bounds = entity.method_5829();
        class_243 contactPoint = new class_243(
                (bounds.field_1323 + bounds.field_1320) * 0.5,
                bounds.field_1322,
                (bounds.field_1321 + bounds.field_1324) * 0.5
        );
        class_243 delta = state.part().surfaceDeltaAt(
                state.previousPose(), state.pose(), contactPoint
        );
        if (delta.method_1027() < MIN_DELTA_SQUARED
                || delta.method_1027() > MAX_CARRY_DISTANCE * MAX_CARRY_DISTANCE) {
            return;
        }
        class_238 carriedBounds = entity.method_5829().method_997(delta);
        // A carry whose destination box would overlap world collision is dropped entirely rather
        // than shortened.
        if (!GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.method_37908(), entity, carriedBounds)) {
            return;
        }
        entity.method_5814(
                entity.method_23317() + delta.field_1352,
                entity.method_23318() + delta.field_1351,
                entity.method_23321() + delta.field_1350
        );
        class_243 movement = entity.method_18798();
        // Downward velocity is cleared so the carried entity does not keep accumulating fall speed
        // while riding.
        if (movement.field_1351 < 0.0) entity.method_18800(movement.field_1352, 0.0, movement.field_1350);
        entity.method_24830(true);
        entity.field_6017 = 0.0F;
    }

    /**
     * Sweeps the entity's box against each supporting part's previous pose along the reversed
     * surface motion, which is the part's movement seen from a still entity. Only hits whose
     * surface moves into the entity by more than the skin width and whose normal is standable
     * count, and the earliest hit wins. Returns false when nothing qualifies or the lift is
     * blocked.
     */
    private static boolean applySweptSupport(
            GeoMultipartEntity multipart,
            class_1297 entity
    ) {
        class_238 bounds = entity.method_5829();
        class_243 center = bounds.method_1005();
        double halfWidth = (bounds.field_1320 - bounds.field_1323) * 0.5;
        double halfHeight = (bounds.field_1325 - bounds.field_1322) * 0.5;
        double halfDepth = (bounds.field_1324 - bounds.field_1321) * 0.5;
        SweptSupport closest = null;
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (!state.part().canSupport(entity)) continue;
            class_243 surfaceMotion = state.part().surfaceDeltaAt(
                    state.previousPose(), state.pose(), center
            );
            double motionSquared = surfaceMotion.method_1027();
            if (motionSquared < MIN_DELTA_SQUARED || motionSquared > MAX_CARRY_DISTANCE * MAX_CARRY_DISTANCE) continue;
            Optional<GeoMultipartSweepResult> swept = state.part().sweepAgainst(
                    state.previousPose(), center, halfWidth, halfHeight, halfDepth,
                    surfaceMotion.method_1021(-1.0)
            );
            if (swept.isEmpty()) continue;
            GeoMultipartSweepResult hit = swept.get();
            double normalMotion = surfaceMotion.method_1026(hit.normal());
            if (normalMotion <= SKIN_WIDTH
                    || !GeoMultipartCollisionSolver.isStandableSlope(multipart, hit.normal())) {
                continue;
            }
            if (closest == null || hit.time() < closest.hit.time()) {
                closest = new SweptSupport(state, hit, normalMotion);
            }
        }
        if (closest == null) return false;

        // Only the motion left after contact is applied, plus clearance. Example: normal motion
        // 0.3 and contact at time 0.4 give 0.3 * 0.6 + 0.002 = 0.182.
        double remainingMotion = closest.normalMotion * (1.0 - closest.hit.time()) + SKIN_WIDTH;
        if (!tryMove(entity, closest.hit.normal().method_1021(remainingMotion))) return false;
        if (multipart.canMultipartCarry(closest.state.part(), entity)) {
            rememberSupport(entity, multipart, closest.state);
        }
        class_243 movement = entity.method_18798();
        if (movement.field_1351 < 0.0) entity.method_18800(movement.field_1352, 0.0, movement.field_1350);
        entity.method_24830(true);
        entity.field_6017 = 0.0F;
        return true;
    }

    private record SweptSupport(
            GeoMultipartPartState state,
            GeoMultipartSweepResult hit,
            double normalMotion
    ) {
    }

    /**
     * Overwrites any existing entry, including one owned by another multipart. Only the bone name
     * and tick are kept, so later ticks re-resolve the part state by name.
     */
    private static void rememberSupport(
            class_1297 entity, GeoMultipartEntity multipart, GeoMultipartPartState state
    ) {
        synchronized (CARRY_SUPPORTS) {
            CARRY_SUPPORTS.put(entity, new CarrySupport(
                    multipart, state.part().getTrackedBoneName(), entity.field_6012
            ));
        }
    }

    private static CarrySupport supportOf(class_1297 entity, GeoMultipartEntity multipart) {
        synchronized (CARRY_SUPPORTS) {
            CarrySupport remembered = CARRY_SUPPORTS.get(entity);
            return remembered != null && remembered.owner == multipart ? remembered : null;
        }
    }

    private static boolean hasCarrySupport(class_1297 entity, GeoMultipartEntity multipart) {
        return supportOf(entity, multipart) != null;
    }

    private static void forgetSupport(class_1297 entity, GeoMultipartEntity multipart) {
        synchronized (CARRY_SUPPORTS) {
            CarrySupport support = CARRY_SUPPORTS.get(entity);
            if (support != null && support.owner == multipart) CARRY_SUPPORTS.remove(entity);
        }
    }

    /**
     * Returns the first state whose tracked bone name matches, or null if none does.
     */
    private static GeoMultipartPartState findState(
            GeoMultipartEntity multipart,
            String boneName
    ) {
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (boneName.equals(state.part().getTrackedBoneName())) return state;
        }
        return null;
    }

    private static final class CarrySupport {
        private final GeoMultipartEntity owner;
        private final String boneName;
        private final int lastSupportedTick;

        private CarrySupport(
                GeoMultipartEntity owner,
                String boneName,
                int lastSupportedTick
        ) {
            this.owner = owner;
            this.boneName = boneName;
            this.lastSupportedTick = lastSupportedTick;
        }
    }

    /**
     * Resolves the deepest penetration and pushes by at most the per-tick limit along its
     * direction. When the penetrated part can support the entity and a standable face lies just
     * above the raised box, the entity is instead lifted straight up. That lift is capped by
     * riseBudget. Example: a rise of 0.3 on a part with deltaY 0.1 lifts only 0.102.
     */
    public static void applyPushOut(GeoMultipartEntity multipart, class_1297 entity) {
        class_238 bounds = entity.method_5829();
        GeoMultipartCollisionSolver.Penetration penetration =
                GeoMultipartCollisionSolver.resolveDeepestPenetration(multipart, entity, bounds);
        if (penetration == null) return;

        double depth = penetration.offset().method_1033();
        if (depth <= SKIN_WIDTH) return;
        class_243 direction = penetration.offset().method_1021(1.0 / depth);
        double maxStep = multipart.getMultipartMaxPushOutPerTick(entity);
        double correctedDepth = Math.min(depth, maxStep);
        double riseBudget = riseBudget(penetration.state());
        double supportRise = penetration.state().part().canSupport(entity)
                ? GeoMultipartCollisionSolver.resolveVerticalSeparation(
                penetration.state(), bounds, Math.max(maxStep, riseBudget)
        )
                : 0.0;
        // The surface probe starts just above the raised box centre and only looks within twice
        // the skin width, with normals whose vertical component is at least MIN_UPWARD_NORMAL_Y.
        Optional<GeoMultipartHitboxMath.SupportSurface> supportSurface = supportRise > SKIN_WIDTH
                ? penetration.state().part().findSupportSurface(
                penetration.state().pose(), bounds.method_1005().method_1031(0.0, supportRise + SKIN_WIDTH, 0.0),
                (bounds.field_1320 - bounds.field_1323) * 0.5, (bounds.field_1325 - bounds.field_1322) * 0.5,
                (bounds.field_1324 - bounds.field_1321) * 0.5, SKIN_WIDTH * 2.0, MIN_UPWARD_NORMAL_Y
        ) : Optional.empty();
        boolean restsOnRealFace = supportSurface.isPresent() && GeoMultipartCollisionSolver.isStandableSlope(
                (GeoMultipartEntity) penetration.state().part().getOwner(),
                supportSurface.get().normal()
        );
        if (restsOnRealFace) {
            double requested = supportRise > SKIN_WIDTH ? supportRise : correctedDepth;
            applySupportContact(entity, Math.min(requested, riseBudget));
            return;
        }
        GeoMultipartPushBehaviour behaviour =
                multipart.getMultipartPushBehaviour(penetration.part(), entity);
        // With NONE, only a deep, stuck entity is moved, and no impulse is given.
        if (behaviour == GeoMultipartPushBehaviour.NONE) {
            if (depth > STUCK_DEPTH && multipart.freesStuckMultipartEntities(entity)) {
                separate(entity, direction, correctedDepth);
            }
            return;
        }
        // PUSH_OUT always separates; any other non-NONE behaviour separates only a stuck entity,
        // but still receives the horizontal impulse below.
        if (behaviour == GeoMultipartPushBehaviour.PUSH_OUT
                || depth > STUCK_DEPTH && multipart.freesStuckMultipartEntities(entity)) {
            separate(entity, direction, correctedDepth);
        }
        double impulse = multipart.getMultipartPushImpulse(entity);
        if (impulse > 0.0 && entity.method_5810()) {
            entity.method_5762(direction.field_1352 * impulse, 0.0, direction.field_1350 * impulse);
        }
    }

    /**
     * Tries the full correction, then its horizontal part, then a straight rise by the depth, then
     * half the correction. It stops at the first move that is not negligible and not blocked by
     * world collision.
     */
    private static void separate(class_1297 entity, class_243 direction, double depth) {
        class_243 correction = direction.method_1021(depth);
        if (tryMove(entity, correction)) return;
        if (tryMove(entity, new class_243(correction.field_1352, 0.0, correction.field_1350))) return;
        if (tryMove(entity, new class_243(0.0, depth, 0.0))) return;
        tryMove(entity, correction.method_1021(0.5));
    }

    /**
     * Example: a part that rose 0.1 this tick allows 0.102; a still or descending part allows
     * 0.02.
     */
    private static double riseBudget(GeoMultipartPartState state) {
        return Math.max(MIN_RISE_BUDGET, state.deltaY() + SKIN_WIDTH);
    }

    private static void applySupportContact(class_1297 entity, double depth) {
        // Velocity and contact state are left alone when the lift is blocked.
        if (!tryMove(entity, new class_243(0.0, depth, 0.0))) return;
        class_243 movement = entity.method_18798();
        if (movement.field_1351 < 0.0) entity.method_18800(movement.field_1352, 0.0, movement.field_1350);
        entity.method_24830(true);
        entity.field_6017 = 0.0F;
    }

    /**
     * Returns false without moving for negligible offsets or when the moved box would overlap
     * world collision.
     */
    private static boolean tryMove(class_1297 entity, class_243 offset) {
        if (offset.method_1027() < MIN_DELTA_SQUARED) return false;
        class_238 movedBounds = entity.method_5829().method_997(offset);
        if (!GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.method_37908(), entity, movedBounds)) return false;
        entity.method_5814(
                entity.method_23317() + offset.field_1352,
                entity.method_23318() + offset.field_1351,
                entity.method_23321() + offset.field_1350
        );
        return true;
    }

    private static boolean shouldSimulate(class_1297 entity, boolean clientSide) {
        // Removed entities and entities failing any of the three other checks are never simulated
        // on either side.
        if (entity.method_31481() || entity.method_7325() || entity.field_5960 || entity.method_5765()) {
            return false;
        }
        // Players are simulated only on the client side and only when method_7340 also passes.
        if (entity instanceof class_1657 player) return clientSide && player.method_7340();
        return !clientSide;
    }
}
