/*
 * Each tick, moves the entities near one multipart owner against its animated parts. Candidates
 * are the entities inside the swept hull plus any rider still remembered for that owner. Each one
 * goes through a fixed chain: carry by the supporting surface, lift by a rising standable face,
 * slide down a steep face, then push out of any overlap. The chain stops at the first step that
 * handles the entity. Two weak-keyed synchronized maps keep state between ticks: the last carrying
 * owner and bone with its tick, and the accumulated slide speed. Each entry records its owner, so
 * one owner never reads or clears another owner's entry.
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

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entity physics against animated multipart hulls. Entities standing on a part are carried by
 * the motion of its surface, entities reached by a rising standable face are lifted onto it,
 * steep faces make entities slide downhill, and penetrations are pushed out without damage.
 * Local players are simulated on the client, every other entity on the server.
 */
public final class GeoMultipartPhysics {
    /**
     * Squared length below which a displacement counts as zero, that is, movement shorter than
     * 1e-6 blocks.
     */
    private static final double MIN_DELTA_SQUARED = 1.0E-12D;
    private static final double SEARCH_MARGIN = 1.0D;
    /**
     * Limit on how far a surface may move in one tick and still be followed. Callers compare
     * against its square, 16, so a surface that moved more than 4 blocks is ignored.
     */
    private static final double MAX_CARRY_DISTANCE = 4.0D;
    /**
     * Small clearance kept between an entity and a face it was moved onto.
     */
    private static final double SKIN_WIDTH = 0.002D;
    /**
     * Push-out treats a penetration deeper than this as stuck, which lets owners that free stuck
     * entities separate them even when pushing is disabled.
     */
    private static final double STUCK_DEPTH = 0.05D;
    /**
     * Smallest upward component a face normal may have to be accepted by the support-surface probe
     * in push-out.
     */
    private static final double MIN_UPWARD_NORMAL_Y = 0.0872D;
    /**
     * Lower bound of riseBudget, so even a part that is not rising allows a lift of 0.02.
     */
    private static final double MIN_RISE_BUDGET = 0.02D;

    /**
     * Weak keys let entities that are no longer referenced drop out. Single calls are synchronized
     * by the wrapper, but a compound read-modify step or an iteration takes the map's lock
     * explicitly.
     */
    private static final Map<Entity, SlideState> SLIDE_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Entity, CarrySupport> CARRY_SUPPORTS = Collections.synchronizedMap(new WeakHashMap<>());

    private GeoMultipartPhysics() {
    }

    /**
     * Resolves every nearby entity, plus remembered riders, against the owner's current part states.
     */
    public static void tick(GeoMultipartEntity multipart) {
        // Owners that are not entities, or have been removed, are not simulated.
        if (!(multipart instanceof Entity owner) || owner.isRemoved()) {
            return;
        }

        List<? extends GeoMultipartPartState> states = GeoMultipartCollisionView.statesOf(multipart);
        if (states.isEmpty()) {
            return;
        }

        Level level = owner.level();
        boolean clientSide = level.isClientSide;
        // Covers the current hull and every part's previous pose, widened by one block, so
        // entities left behind by a part that moved away are still found.
        AABB searchBox = sweptBroadPhase(multipart, states).inflate(SEARCH_MARGIN);
        // The set drops riders that are already in the search result and keeps the level's order.
        Set<Entity> entities = new LinkedHashSet<>(level.getEntities(owner, searchBox, candidate -> shouldSimulate(candidate, clientSide)));
        
        // Riders may already be outside the search box after a fast lift.
        addRememberedRiders(multipart, clientSide, entities);
        
        if (entities.isEmpty()) {
            return;
        }

        for (Entity entity : entities) {
            // An entity with a remembered support is carried first. If that support survives the
            // carry, the lift, slide and push-out steps are skipped for this tick.
            if (hasCarrySupport(entity, multipart)) {
                applyCarry(multipart, entity);

                if (hasCarrySupport(entity, multipart)) {
                    // Still carried: skip support, slide and push-out.
                    continue;
                }
            }

            // Runs for entities with no remembered support, and again for one whose support lapsed
            // in the call above. A support found here also ends the chain.
            applyCarry(multipart, entity);

            if (hasCarrySupport(entity, multipart)) {
                continue;
            }

            if (applySweptSupport(multipart, entity)) {
                continue;
            }
            if (applySlopeSliding(multipart, entity)) {
                continue;
            }
            applyPushOut(multipart, entity);
        }
    }

    /**
     * Extends the owner's broad-phase box by each part's enclosing box at its previous pose,
     * so parts that moved this tick are still covered.
     */
    private static AABB sweptBroadPhase(GeoMultipartEntity multipart, List<? extends GeoMultipartPartState> states) {
        AABB bounds = multipart.getMultipartBroadPhaseBoundingBox();
        for (GeoMultipartPartState state : states) {
            // minmax forms the union of the two boxes, so the result only grows.
            bounds = bounds.minmax(state.part().computeEnclosingBox(state.previousPose()));
        }
        return bounds;
    }

    private static void addRememberedRiders(GeoMultipartEntity multipart, boolean clientSide, Set<Entity> entities) {
        // Iterating a synchronizedMap needs the map's own lock, otherwise another thread could
        // change it during the loop.
        synchronized (CARRY_SUPPORTS) {
            for (Map.Entry<Entity, CarrySupport> entry : CARRY_SUPPORTS.entrySet()) {
                Entity entity = entry.getKey();
                CarrySupport support = entry.getValue();
                // Only riders remembered by this owner and eligible on this side are added.
                if (support.owner == multipart && shouldSimulate(entity, clientSide)) {
                    entities.add(entity);
                }
            }
        }
    }

    /**
     * Makes an entity standing on a face steeper than the owner's maximum standable slope slide
     * downhill, accelerating up to the configured maximum speed. Returns whether the entity was handled.
     */
    public static boolean applySlopeSliding(GeoMultipartEntity multipart, Entity entity) {
        // With sliding disabled, any slide speed this owner accumulated is dropped.
        if (!multipart.hasMultipartSlopeSliding()) {
            clearSlideState(entity, multipart);
            return false;
        }

        // Entities already standing on vanilla ground are left to vanilla movement.
        if (GeoMultipartCollisionSolver.hasVanillaGroundSupport(entity, entity.getBoundingBox())) {
            clearSlideState(entity, multipart);
            return false;
        }
        Optional<GeoMultipartCollisionSolver.SupportContact> support = GeoMultipartCollisionSolver.findSupport(
                multipart,
                entity,
                entity.getBoundingBox()
        );

        if (support.isEmpty()) {
            // Keep the accumulated slide speed alive briefly instead of resetting it.
            retainSlideState(entity, multipart);
            return false;
        }

        GeoMultipartCollisionSolver.SupportContact contact = support.get();
        double slope = contact.slopeDegrees();
        // A slope exactly at the maximum standable angle still counts as standable.
        if (slope <= multipart.getMultipartMaxStandableSlope()) {
            clearSlideState(entity, multipart);
            return false;
        }
        // A near-zero downhill direction gives nothing to slide along. The stored speed is kept,
        // and the entity falls through to push-out.
        if (contact.downhillDirection().lengthSqr() < MIN_DELTA_SQUARED) {
            return false;
        }

        Vec3 currentVelocity = entity.getDeltaMovement();
        // Upward motion (e.g. a jump) is left untouched so the entity can leave the slope.
        if (currentVelocity.y > SKIN_WIDTH) {
            retainSlideState(entity, multipart);
            entity.setOnGround(false);
            return true;
        }

        Vec3 slidingVelocity = accelerateSlideVelocity(
                multipart,
                entity,
                currentVelocity,
                contact.normal(),
                multipart.getMultipartSlopeSlideAcceleration(),
                multipart.getMultipartMaxSlopeSlideSpeed()
        );

        // The entity is marked grounded while it is being slid.
        entity.setDeltaMovement(slidingVelocity);
        entity.setOnGround(true);
        return true;
    }

    /**
     * Returns the velocity after adding only the shortfall between the stored target slide speed
     * and the current downhill speed, capped by maximumSpeed.
     */
    private static Vec3 accelerateSlideVelocity(
            GeoMultipartEntity multipart,
            Entity entity,
            Vec3 currentVelocity,
            Vec3 normal,
            double acceleration,
            double maximumSpeed
    ) {
        Vec3 downhill = GeoMultipartCollisionSolver.downhillDirection(normal);
        // Only motion along the downhill direction counts. Uphill motion is clamped to zero.
        double currentDownhillSpeed = Math.max(0.0D, currentVelocity.dot(downhill));

        final double targetSpeed;
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            // A state is created fresh when none exists, when it belongs to another owner, or when
            // it was last touched more than 2 ticks ago. Starting lastTick one tick back makes the
            // update below run this tick.
            if (state == null || state.owner != multipart || entity.tickCount - state.lastTick > 2) {
                state = new SlideState(multipart, currentDownhillSpeed, entity.tickCount - 1);
                SLIDE_STATES.put(entity, state);
            }

            // The lastTick guard means a second call in the same tick does not accelerate the
            // entity twice.
            if (state.lastTick != entity.tickCount) {
                state.speed = nextSlideSpeed(
                        state.speed,
                        currentDownhillSpeed,
                        acceleration,
                        maximumSpeed
                );
                state.lastTick = entity.tickCount;
            }
            targetSpeed = state.speed;
        }

        // Example: a target of 0.3 with a current downhill speed of 0.25 adds 0.05. If the current
        // speed already exceeds the target, nothing is added.
        double requiredAcceleration = Math.max(0.0D, targetSpeed - currentDownhillSpeed);
        return GeoMultipartCollisionSolver.projectMovementDownSlope(
                currentVelocity,
                normal,
                requiredAcceleration,
                maximumSpeed
        );
    }

    /**
     * Grows the larger of the stored and current speeds by the acceleration, then caps the result
     * at the maximum. Example: stored 0.2, current 0.1, acceleration 0.05, maximum 0.4 gives
     * min(0.4, 0.25) = 0.25. A negative acceleration or maximum is treated as zero.
     */
    static double nextSlideSpeed(
            double storedSpeed,
            double currentSpeed,
            double acceleration,
            double maximumSpeed
    ) {
        return Math.min(
                Math.max(0.0D, maximumSpeed),
                Math.max(storedSpeed, currentSpeed) + Math.max(0.0D, acceleration)
        );
    }

    /**
     * An entry belonging to another owner is left alone.
     */
    private static void clearSlideState(Entity entity, GeoMultipartEntity multipart) {
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            if (state != null && state.owner == multipart) {
                SLIDE_STATES.remove(entity);
            }
        }
    }

    /**
     * Refreshes only the tick stamp, not the speed. This keeps the entry inside the 2-tick window
     * so the speed carries over.
     */
    private static void retainSlideState(Entity entity, GeoMultipartEntity multipart) {
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            if (state != null && state.owner == multipart) {
                state.lastTick = entity.tickCount;
            }
        }
    }

    /**
     * Per-entity slide memory: the owner that produced it, the target downhill speed, and the tick
     * it was last advanced or retained.
     */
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
     * Moves a rider along with the surface of the part it stands on, by the surface's displacement
     * between the previous and current pose. A remembered support is used for a few grace ticks
     * after the rider loses direct contact.
     */
    public static void applyCarry(GeoMultipartEntity multipart, Entity entity) {
        Optional<GeoMultipartPartState> detected = GeoMultipartCollisionSolver.findPreviousSupportingPart(
                multipart,
                entity,
                entity.getBoundingBox()
        );
        // A part the owner refuses to carry for this entity counts as no support.
        GeoMultipartPartState state = detected
                .filter(candidate -> multipart.canMultipartCarry(candidate.part(), entity))
                .orElse(null);
        CarrySupport remembered = supportOf(entity, multipart);

        // A fresh detection refreshes the record. Otherwise the old record stays valid for the
        // grace window counted from its last real contact. Example: last contact at tick 100 with
        // 3 grace ticks keeps carrying through tick 103, and the record is forgotten at tick 104.
        if (state != null) {
            rememberSupport(entity, multipart, state);
        } else if (remembered != null
                && entity.tickCount - remembered.lastSupportedTick
                <= multipart.getMultipartCarryGraceTicks()) {
            // The bone is resolved to its current state by name. If no part tracks it any more,
            // nothing moves this tick, but the record is kept.
            state = findState(multipart, remembered.boneName);
        } else {
            forgetSupport(entity, multipart);
        }

        if (state == null) {
            return;
        }

        AABB riderBox = entity.getBoundingBox();
        // The carry is measured at the bottom centre of the rider's box, where it rests on the
        // surface.
        Vec3 contactPoint = new Vec3(
                (riderBox.minX + riderBox.maxX) * 0.5D,
                riderBox.minY,
                (riderBox.minZ + riderBox.maxZ) * 0.5D
        );
        Vec3 delta = state.part().surfaceDeltaAt(state.previousPose(), state.pose(), contactPoint);
        if (delta.lengthSqr() < MIN_DELTA_SQUARED || delta.lengthSqr() > MAX_CARRY_DISTANCE * MAX_CARRY_DISTANCE) {
            return;
        }

        // Only carry when the destination is free of vanilla collisions.
        AABB carriedBox = entity.getBoundingBox().move(delta);
        // When the destination is blocked, the support record still stands, so tick treats the
        // entity as carried and skips the other steps.
        if (!GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.level(), entity, carriedBox)) {
            return;
        }

        entity.setPos(entity.getX() + delta.x, entity.getY() + delta.y, entity.getZ() + delta.z);
        Vec3 movement = entity.getDeltaMovement();
        // Only downward velocity is cancelled, so the rider does not keep falling into the
        // surface. Horizontal and upward velocity are kept.
        if (movement.y < 0.0D) {
            entity.setDeltaMovement(movement.x, 0.0D, movement.z);
        }
        entity.setOnGround(true);
        entity.fallDistance = 0.0F;
    }

    /**
     * Lifts an entity onto a standable face that moved into it this tick. It sweeps the entity's
     * box against each part's previous pose along the reversed surface motion, which is the
     * entity's motion relative to the part. The earliest hit is used. Returns whether the entity
     * was moved.
     */
    private static boolean applySweptSupport(GeoMultipartEntity multipart, Entity entity) {
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        double halfExtentX = (box.maxX - box.minX) * 0.5D;
        double halfExtentY = (box.maxY - box.minY) * 0.5D;
        double halfExtentZ = (box.maxZ - box.minZ) * 0.5D;

        SweptSupport closest = null;
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            // Parts that cannot support this entity are never used to lift it.
            if (!state.part().canSupport(entity)) {
                continue;
            }

            Vec3 surfaceMotion = state.part().surfaceDeltaAt(state.previousPose(), state.pose(), center);
            double motionSquared = surfaceMotion.lengthSqr();
            if (motionSquared < MIN_DELTA_SQUARED || motionSquared > MAX_CARRY_DISTANCE * MAX_CARRY_DISTANCE) {
                continue;
            }

            Optional<GeoMultipartSweepResult> swept = state.part().sweepAgainst(
                    state.previousPose(),
                    center,
                    halfExtentX,
                    halfExtentY,
                    halfExtentZ,
                    surfaceMotion.scale(-1.0D)
            );
            if (swept.isEmpty()) {
                continue;
            }

            GeoMultipartSweepResult hit = swept.get();
            // This is the surface motion along the hit normal. Only faces moving along their
            // normal by more than SKIN_WIDTH, and standable for this owner, can lift the entity.
            double normalMotion = surfaceMotion.dot(hit.normal());
            if (normalMotion <= SKIN_WIDTH || !GeoMultipartCollisionSolver.isStandableSlope(multipart, hit.normal())) {
                continue;
            }

            // When several parts are hit, the one hit earliest in the sweep wins.
            if (closest == null || hit.time() < closest.hit.time()) {
                closest = new SweptSupport(state, hit, normalMotion);
            }
        }

        if (closest == null) {
            return false;
        }

        // The entity is moved along the face normal by the part of the motion left after contact,
        // plus clearance. Example: normal motion 0.3 with a hit at time 0.4 gives 0.3 * 0.6 +
        // 0.002 = 0.182.
        double remainingMotion = closest.normalMotion * (1.0D - closest.hit.time()) + SKIN_WIDTH;
        if (!tryMove(entity, closest.hit.normal().scale(remainingMotion))) {
            return false;
        }

        // Recording the support lets the carry step follow this part on later ticks.
        if (multipart.canMultipartCarry(closest.state.part(), entity)) {
            rememberSupport(entity, multipart, closest.state);
        }
        Vec3 movement = entity.getDeltaMovement();
        if (movement.y < 0.0D) {
            entity.setDeltaMovement(movement.x, 0.0D, movement.z);
        }
        entity.setOnGround(true);
        entity.fallDistance = 0.0F;
        return true;
    }

    private record SweptSupport(GeoMultipartPartState state, GeoMultipartSweepResult hit, double normalMotion) {
    }

    /**
     * Overwrites any earlier record for the entity, including one held by another owner.
     */
    private static void rememberSupport(Entity entity, GeoMultipartEntity multipart, GeoMultipartPartState state) {
        synchronized (CARRY_SUPPORTS) {
            CARRY_SUPPORTS.put(
                    entity,
                    new CarrySupport(multipart, state.part().getTrackedBoneName(), entity.tickCount)
            );
        }
    }

    /**
     * Returns null when the entity's record belongs to a different owner.
     */
    private static CarrySupport supportOf(Entity entity, GeoMultipartEntity multipart) {
        synchronized (CARRY_SUPPORTS) {
            CarrySupport support = CARRY_SUPPORTS.get(entity);
            return support != null && support.owner == multipart ? support : null;
        }
    }

    private static boolean hasCarrySupport(Entity entity, GeoMultipartEntity multipart) {
        return supportOf(entity, multipart) != null;
    }

    private static void forgetSupport(Entity entity, GeoMultipartEntity multipart) {
        synchronized (CARRY_SUPPORTS) {
            CarrySupport support = CARRY_SUPPORTS.get(entity);
            if (support != null && support.owner == multipart) {
                CARRY_SUPPORTS.remove(entity);
            }
        }
    }

    /**
     * Returns the first state whose tracked bone name matches, or null if none does.
     */
    private static GeoMultipartPartState findState(GeoMultipartEntity multipart, String boneName) {
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (boneName.equals(state.part().getTrackedBoneName())) {
                return state;
            }
        }
        return null;
    }

    /**
     * One record per entity, naming the owner, the tracked bone and the tick of the last real
     * contact. A new record replaces it on each contact.
     */
    private static final class CarrySupport {
        private final GeoMultipartEntity owner;
        private final String boneName;
        private final int lastSupportedTick;

        private CarrySupport(GeoMultipartEntity owner, String boneName, int lastSupportedTick) {
            this.owner = owner;
            this.boneName = boneName;
            this.lastSupportedTick = lastSupportedTick;
        }
    }

    /**
     * Separates an entity from the part it penetrates most deeply. If a lift would leave it
     * resting on a standable face, it is raised onto that face. Otherwise the owner's push
     * behaviour decides between moving it, pushing it, or leaving it.
     */
    public static void applyPushOut(GeoMultipartEntity multipart, Entity entity) {
        AABB box = entity.getBoundingBox();
        GeoMultipartCollisionSolver.Penetration penetration = GeoMultipartCollisionSolver.resolveDeepestPenetration(multipart, entity, box);
        if (penetration == null) {
            return;
        }

        double depth = penetration.offset().length();
        // Overlap up to SKIN_WIDTH is tolerated, so an entity resting on a face is not nudged
        // every tick.
        if (depth <= SKIN_WIDTH) {
            return;
        }
        Vec3 direction = penetration.offset().scale(1.0D / depth);
        double maxStep = multipart.getMultipartMaxPushOutPerTick(entity);
        // The correction is capped at the owner's per-tick push-out limit, so a deep overlap is
        // resolved over several ticks.
        double correctedDepth = Math.min(depth, maxStep);

        // If lifting the entity out would leave it resting on a standable face of a
        // supporting part, raise it onto that face instead of pushing it sideways.
        double riseBudget = riseBudget(penetration.state());
        // The vertical lift may go as far as the larger of the push-out limit and the rise budget.
        // It is only computed for parts that can support the entity.
        double supportRise = penetration.state().part().canSupport(entity)
                ? GeoMultipartCollisionSolver.resolveVerticalSeparation(
                penetration.state(),
                box,
                Math.max(maxStep, riseBudget)
        )
                : 0.0D;
        // Probes for a face just beneath the box after it has been raised by the lift plus
        // clearance, accepting only faces with enough upward normal.
        Optional<GeoMultipartHitboxMath.SupportSurface> supportSurface = supportRise > SKIN_WIDTH
                ? penetration.state().part().findSupportSurface(
                penetration.state().pose(),
                box.getCenter().add(0.0D, supportRise + SKIN_WIDTH, 0.0D),
                (box.maxX - box.minX) * 0.5D,
                (box.maxY - box.minY) * 0.5D,
                (box.maxZ - box.minZ) * 0.5D,
                (SKIN_WIDTH + 0.002D),
                MIN_UPWARD_NORMAL_Y
        )
                : Optional.empty();
        boolean restsOnRealFace = supportSurface.isPresent()
                && GeoMultipartCollisionSolver.isStandableSlope(
                penetration.state().part().getOwner(),
                supportSurface.get().normal()
        );
        if (restsOnRealFace) {
            // The lift is capped by the rise budget. Example: a part rising 0.1 gives a budget of
            // 0.102, so a requested lift of 0.3 becomes 0.102.
            double requested = supportRise > SKIN_WIDTH ? supportRise : correctedDepth;
            applySupportContact(entity, Math.min(requested, riseBudget));
            return;
        }

        GeoMultipartPushBehaviour behaviour = multipart.getMultipartPushBehaviour(penetration.part(), entity);
        if (behaviour == GeoMultipartPushBehaviour.NONE) {
            // Under NONE, only an entity deeper than STUCK_DEPTH whose owner frees stuck entities
            // is separated, and it receives no impulse.
            if (depth > STUCK_DEPTH && multipart.freesStuckMultipartEntities(entity)) {
                separate(entity, direction, correctedDepth);
            }
            return;
        }

        // PUSH_OUT always separates. Any other non-NONE behaviour separates only stuck entities
        // the owner frees, but all of them can receive the impulse below.
        if (behaviour == GeoMultipartPushBehaviour.PUSH_OUT
                || depth > STUCK_DEPTH && multipart.freesStuckMultipartEntities(entity)) {
            separate(entity, direction, correctedDepth);
        }

        double impulse = multipart.getMultipartPushImpulse(entity);
        if (impulse > 0.0D && entity.isPushable()) {
            // The impulse is horizontal only and follows the push-out direction.
            entity.push(direction.x * impulse, 0.0D, direction.z * impulse);
        }
    }

    /**
     * Tries the full correction, then its horizontal part, then a straight lift of the same depth,
     * then half the correction. It stops at the first move that fits, and the result of the last
     * try is ignored.
     */
    private static void separate(Entity entity, Vec3 direction, double depth) {
        Vec3 correction = direction.scale(depth);
        if (tryMove(entity, correction)) {
            return;
        }
        if (tryMove(entity, new Vec3(correction.x, 0.0D, correction.z))) {
            return;
        }
        if (tryMove(entity, new Vec3(0.0D, depth, 0.0D))) {
            return;
        }
        tryMove(entity, correction.scale(0.5D));
    }

    private static double riseBudget(GeoMultipartPartState state) {
        // Example: a part that rose 0.15 this tick gives 0.152. A part that did not rise, or fell,
        // gives the 0.02 floor.
        return Math.max(MIN_RISE_BUDGET, state.deltaY() + SKIN_WIDTH);
    }

    private static void applySupportContact(Entity entity, double depth) {
        // If the lift is blocked, neither velocity nor grounding is changed.
        if (!tryMove(entity, new Vec3(0.0D, depth, 0.0D))) {
            return;
        }

        Vec3 movement = entity.getDeltaMovement();
        if (movement.y < 0.0D) {
            entity.setDeltaMovement(movement.x, 0.0D, movement.z);
        }
        entity.setOnGround(true);
        entity.fallDistance = 0.0F;
    }

    private static boolean tryMove(Entity entity, Vec3 offset) {
        // A near-zero offset reports failure, so callers move on to their next fallback.
        if (offset.lengthSqr() < MIN_DELTA_SQUARED) {
            return false;
        }

        AABB movedBox = entity.getBoundingBox().move(offset);
        // Position only changes after isVanillaSpaceEmpty accepts the moved box.
        if (!GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.level(), entity, movedBox)) {
            return false;
        }

        entity.setPos(entity.getX() + offset.x, entity.getY() + offset.y, entity.getZ() + offset.z);
        return true;
    }

    private static boolean shouldSimulate(Entity entity, boolean clientSide) {
        // Entities without physics, spectators, riding entities and removed entities are never
        // moved here.
        if (entity.noPhysics || entity.isSpectator() || entity.isPassenger() || entity.isRemoved()) {
            return false;
        }
        if (entity instanceof Player player) {
            return clientSide && player.isLocalPlayer();
        }
        return !clientSide;
    }
}
