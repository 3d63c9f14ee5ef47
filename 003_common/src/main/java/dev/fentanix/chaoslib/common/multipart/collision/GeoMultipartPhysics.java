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
 * Collision response between nearby entities and a multipart's moving parts.
 *
 * Each tick, every entity near the parts (plus remembered riders) is handled
 * once, in this order:
 * <ol>
 *   <li><b>Carry</b> &mdash; an entity standing on a part is moved by the
 *       part surface's motion under it since the previous pose.</li>
 *   <li><b>Swept support</b> &mdash; a part top moving into an entity lifts it
 *       out along the hit normal.</li>
 *   <li><b>Slope sliding</b> &mdash; an entity on a part surface steeper than
 *       the standable slope slides downhill.</li>
 *   <li><b>Push-out</b> &mdash; an entity overlapping a part is moved out,
 *       limited per tick, with an optional horizontal impulse.</li>
 * </ol>
 *
 * Players are simulated on their own client, every other entity on the server.
 */
public final class GeoMultipartPhysics {

    /** Minimum normal Y of a face accepted as a support surface. */
    private static final double MIN_UPWARD_NORMAL_Y = 0.0872;
    /** Lower bound for the vertical lift allowed onto a support face. */
    private static final double MIN_RISE_BUDGET = 0.02;

    /**
     * Squared-length threshold: offsets shorter than 1e-6 blocks count as no movement.
     */
    private static final double MIN_DELTA_SQUARED = 1.0E-12;
    /**
     * Grows the swept broad phase by one block on every side so entities just outside the parts
     * are still found.
     */
    private static final double SEARCH_MARGIN = 1.0;
    /** Surface movement beyond this distance in one tick is not carried. */
    private static final double MAX_CARRY_DISTANCE = 4.0;
    /** Per-entity slope sliding speed, keyed weakly by entity. */
    private static final Map<Entity, SlideState> SLIDE_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Per-entity remembered carrying part, keyed weakly by entity. */
    private static final Map<Entity, CarrySupport> CARRY_SUPPORTS = Collections.synchronizedMap(new WeakHashMap<>());
    /** Small extra separation so a resolved contact ends just outside the surface. */
    private static final double SKIN_WIDTH = 0.002;
    /** Anywhere deeper than this into a part is treated as "stuck inside it". */
    private static final double STUCK_DEPTH = 0.05;

    private GeoMultipartPhysics() {
    }

    /**
     * Runs one collision pass for this multipart. It does nothing unless the multipart is an
     * Entity with part states. Each entity is visited once, in the set's insertion order.
     */
    public static void tick(final GeoMultipartEntity multipart) {
        if (!(multipart instanceof Entity owner) || owner.m_213877_()) {
            return;
        }
        final List<? extends GeoMultipartPartState> states = GeoMultipartCollisionView.statesOf(multipart);
        if (states.isEmpty()) {
            return;
        }
        final Level level = owner.m_9236_();
        final boolean clientSide = level.f_46443_;
        // The box covers the current broad phase and every part's previous pose, so an entity a
        // part moved away from this tick is still found.
        final AABB search = sweptBroadPhase(multipart, states).m_82400_(SEARCH_MARGIN);
        final Set<Entity> entities = new LinkedHashSet<>(level.m_6249_(owner, search,
            entity -> shouldSimulate(entity, clientSide)));
        // Riders remembered for this multipart are added even after leaving the search box, so the
        // carry grace period can still follow them.
        addRememberedRiders(multipart, clientSide, entities);
        if (entities.isEmpty()) {
            return;
        }
        for (final Entity entity : entities) {
            if (hasCarrySupport(entity, multipart)) {
                applyCarry(multipart, entity);
                // Still carried after following the part: nothing else to resolve.
                if (hasCarrySupport(entity, multipart)) {
                    continue;
                }
            }
            applyCarry(multipart, entity);
            if (hasCarrySupport(entity, multipart)) {
                continue;
            }
            // A stage returning true ends handling for this entity, so push-out runs only when no
            // earlier stage applied.
            if (applySweptSupport(multipart, entity)) continue;
            if (applySlopeSliding(multipart, entity)) continue;
            applyPushOut(multipart, entity);
        }
    }

    /**
     * Union of the multipart broad-phase box with each part's enclosing box at its previous pose.
     */
    private static AABB sweptBroadPhase(
        final GeoMultipartEntity multipart,
        final List<? extends GeoMultipartPartState> states
    ) {
        AABB broad = multipart.getMultipartBroadPhaseBoundingBox();
        for (final GeoMultipartPartState state : states) {
            broad = broad.m_82367_(state.part().computeEnclosingBox(state.previousPose()));
        }
        return broad;
    }

    private static void addRememberedRiders(
        final GeoMultipartEntity multipart,
        final boolean clientSide,
        final Set<Entity> entities
    ) {
        // Iterating a synchronized map's entry set needs its lock held, or a concurrent put can
        // throw ConcurrentModificationException.
        synchronized (CARRY_SUPPORTS) {
            for (final Map.Entry<Entity, CarrySupport> entry : CARRY_SUPPORTS.entrySet()) {
                final Entity entity = entry.getKey();
                final CarrySupport support = entry.getValue();
                if (support.owner == multipart && shouldSimulate(entity, clientSide)) {
                    entities.add(entity);
                }
            }
        }
    }

    /**
     * Slides an entity standing on a part surface steeper than the multipart's
     * maximum standable slope down that surface.
     * Returns whether the entity was handled.
     */
    public static boolean applySlopeSliding(final GeoMultipartEntity multipart, final Entity entity) {
        if (!multipart.hasMultipartSlopeSliding()) {
            clearSlideState(entity, multipart);
            return false;
        }
        // World terrain support takes precedence over sliding.
        if (GeoMultipartCollisionSolver.hasVanillaGroundSupport(entity, entity.m_20191_())) {
            clearSlideState(entity, multipart);
            return false;
        }
        final Optional<GeoMultipartCollisionSolver.SupportContact> found = GeoMultipartCollisionSolver.findSupport(
            multipart,
            entity,
            entity.m_20191_()
        );
        if (found.isEmpty()) {
            // No part support: refresh the state's tick so a brief loss of contact does not reset
            // the accumulated slide speed.
            retainSlideState(entity, multipart);
            return false;
        }
        final GeoMultipartCollisionSolver.SupportContact support = found.get();
        final double angle = support.slopeDegrees();
        if (angle <= multipart.getMultipartMaxStandableSlope()) {
            clearSlideState(entity, multipart);
            return false;
        }
        // No usable downhill direction: leave the slide state as it is and let the later stages
        // handle the entity.
        if (support.downhillDirection().m_82556_() < MIN_DELTA_SQUARED) return false;

        final Vec3 movement = entity.m_20184_();
        if (movement.f_82480_ > SKIN_WIDTH) {
            retainSlideState(entity, multipart);
            // Moving upward (e.g. jumping): keep the slide state and let the
            // entity leave the surface.
            entity.m_6853_(false);
            return true;
        }

        final Vec3 accelerated = accelerateSlideVelocity(
            multipart,
            entity,
            movement,
            support.normal(),
            multipart.getMultipartSlopeSlideAcceleration(),
            multipart.getMultipartMaxSlopeSlideSpeed()
        );
        entity.m_20256_(accelerated);
        entity.m_6853_(true);
        return true;
    }

    /**
     * Keeps a per-entity slide speed that grows at most once per entity tick. It then adds only
     * the downhill speed the entity's velocity still lacks.
     */
    private static Vec3 accelerateSlideVelocity(
        final GeoMultipartEntity multipart,
        final Entity entity,
        final Vec3 currentVelocity,
        final Vec3 normal,
        final double acceleration,
        final double maximumSpeed
    ) {
        final Vec3 downhill = GeoMultipartCollisionSolver.downhillDirection(normal);
        // Speed along the downhill direction; uphill motion counts as zero.
        final double currentSpeed = Math.max(0.0, currentVelocity.m_82526_(downhill));
        final double previousSpeed;
        synchronized (SLIDE_STATES) {
            SlideState state = SLIDE_STATES.get(entity);
            // A fresh state starts when none exists, it belongs to another multipart, or more than
            // 2 ticks passed since its last update. Its lastTick is set one behind so the update
            // below still runs this tick.
            if (state == null
                || state.owner != multipart
                || entity.f_19797_ - state.lastTick > 2) {
                state = new SlideState(multipart, currentSpeed, entity.f_19797_ - 1);
                SLIDE_STATES.put(entity, state);
            }
            // Guards against accelerating twice when called more than once in the same tick.
            if (state.lastTick != entity.f_19797_) {
                state.speed = nextSlideSpeed(
                    state.speed,
                    currentSpeed,
                    acceleration,
                    maximumSpeed
                );
                state.lastTick = entity.f_19797_;
            }
            previousSpeed = state.speed;
        }
        // Add only the downhill speed still missing to reach the tracked slide speed.
        final double resistingAcceleration = Math.max(0.0, previousSpeed - currentSpeed);
        return GeoMultipartCollisionSolver.projectMovementDownSlope(
            currentVelocity,
            normal,
            resistingAcceleration,
            maximumSpeed
        );
    }

    /**
     * The larger of stored and current speed, plus acceleration, capped at maximumSpeed. A
     * negative acceleration or maximum counts as 0. Example: stored 0.1, current 0.05,
     * acceleration 0.02, max 0.5 gives 0.12. Stored 0.49 gives 0.5.
     */
    static double nextSlideSpeed(
        final double storedSpeed,
        final double currentSpeed,
        final double acceleration,
        final double maximumSpeed
    ) {
        return Math.min(
            Math.max(0.0, maximumSpeed),
            Math.max(storedSpeed, currentSpeed) + Math.max(0.0, acceleration)
        );
    }

    /**
     * Removes the state only when it belongs to this multipart, so one multipart never resets
     * sliding tracked by another.
     */
    private static void clearSlideState(
        final Entity entity,
        final GeoMultipartEntity multipart
    ) {
        synchronized (SLIDE_STATES) {
            final SlideState state = SLIDE_STATES.get(entity);
            if (state != null && state.owner == multipart) SLIDE_STATES.remove(entity);
        }
    }

    private static void retainSlideState(
        final Entity entity,
        final GeoMultipartEntity multipart
    ) {
        synchronized (SLIDE_STATES) {
            final SlideState state = SLIDE_STATES.get(entity);
            if (state != null && state.owner == multipart) {
                state.lastTick = entity.f_19797_;
            }
        }
    }

    /**
     * Slide speed for one entity on one multipart. lastTick is the entity tick of the last update
     * or retention.
     */
    private static final class SlideState {
        private final GeoMultipartEntity owner;
        private double speed;
        private int lastTick;

        private SlideState(
            final GeoMultipartEntity owner,
            final double speed,
            final int lastTick
        ) {
            this.owner = owner;
            this.speed = speed;
            this.lastTick = lastTick;
        }
    }

    /**
     * Moves an entity standing on a carrying part by the part surface's motion
     * under its feet. A remembered support stays in effect for the multipart's
     * carry grace ticks after contact is lost.
     */
    public static void applyCarry(final GeoMultipartEntity multipart, final Entity entity) {
        Optional<GeoMultipartPartState> current = GeoMultipartCollisionSolver.findPreviousSupportingPart(
            multipart,
            entity,
            entity.m_20191_()
        );
        // A part under the entity counts only if the multipart allows it to carry this entity.
        GeoMultipartPartState state = current
            .filter(candidate -> multipart.canMultipartCarry(candidate.part(), entity))
            .orElse(null);
        final CarrySupport previous = supportOf(entity, multipart);
        if (state != null) {
            rememberSupport(entity, multipart, state);
        } else if (previous != null && entity.f_19797_ - previous.lastSupportedTick <= multipart.getMultipartCarryGraceTicks()) {
            // Null when no current part tracks that bone, which ends the carry this tick.
            state = findState(multipart, previous.boneName);
        } else {
            forgetSupport(entity, multipart);
        }
        if (state == null) return;

        final AABB box = entity.m_20191_();
        // Surface motion is sampled at the centre of the entity's bottom face.
        final Vec3 contactPoint = new Vec3((box.f_82288_ + box.f_82291_) * 0.5D, box.f_82289_, (box.f_82290_ + box.f_82293_) * 0.5D);
        final Vec3 surfaceMovement = state.part().surfaceDeltaAt(
            state.previousPose(),
            state.pose(),
            contactPoint
        );
        // Squared length, so the limits below are squared too: 4 blocks becomes 16.
        final double movementLength = surfaceMovement.m_82556_();
        // Skip negligible movement and jumps larger than the carry distance.
        if (movementLength < MIN_DELTA_SQUARED || movementLength > MAX_CARRY_DISTANCE * MAX_CARRY_DISTANCE) {
            return;
        }
        final AABB destination = entity.m_20191_().m_82383_(surfaceMovement);
        // When the moved box would hit world collision, the carry is skipped entirely rather than
        // shortened.
        if (!GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.m_9236_(), entity, destination)) return;

        entity.m_6034_(
            entity.m_20185_() + surfaceMovement.f_82479_,
            entity.m_20186_() + surfaceMovement.f_82480_,
            entity.m_20189_() + surfaceMovement.f_82481_
        );
        // A carried entity is grounded: drop downward velocity and fall distance.
        Vec3 movement = entity.m_20184_();
        if (movement.f_82480_ < 0.0D) {
            entity.m_20334_(movement.f_82479_, 0.0D, movement.f_82481_);
        }
        entity.m_6853_(true);
        entity.f_19789_ = 0.0F;
    }

    /**
     * Lifts an entity out of the way of a standable part surface that moved
     * into it this tick. Of all supporting parts, the earliest swept hit whose
     * surface moves inward along the hit normal wins; the entity is moved along
     * that normal by the remaining inward motion plus skin.
     *
     * @return {@code true} when the entity was moved onto the part.
     */
    private static boolean applySweptSupport(
        final GeoMultipartEntity multipart,
        final Entity entity
    ) {
        final AABB box = entity.m_20191_();
        final Vec3 center = box.m_82399_();
        final double halfX = (box.f_82291_ - box.f_82288_) * 0.5D;
        final double halfY = (box.f_82292_ - box.f_82289_) * 0.5D;
        final double halfZ = (box.f_82293_ - box.f_82290_) * 0.5D;

        SweptSupport earliest = null;
        for (final GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (!state.part().canSupport(entity)) continue;
            final Vec3 surfaceMovement = state.part().surfaceDeltaAt(
                state.previousPose(),
                state.pose(),
                center
            );
            final double movementLength = surfaceMovement.m_82556_();
            // Negligible movement and jumps larger than the carry distance are ignored.
            if (movementLength < MIN_DELTA_SQUARED
                || movementLength > MAX_CARRY_DISTANCE * MAX_CARRY_DISTANCE) {
                continue;
            }
            // Sweep the entity against the previous pose in the part's frame of motion.
            final Optional<GeoMultipartSweepResult> sweep = state.part().sweepAgainst(
                state.previousPose(),
                center,
                halfX,
                halfY,
                halfZ,
                surfaceMovement.m_82490_(-1.0D)
            );
            if (sweep.isEmpty()) continue;

            final GeoMultipartSweepResult hit = sweep.get();
            // Component of the surface motion along the hit normal. Only surfaces moving toward
            // the entity by more than SKIN_WIDTH count.
            final double inertialInward =
                surfaceMovement.m_82526_(hit.normal());
            if (inertialInward <= SKIN_WIDTH) continue;
            if (!GeoMultipartCollisionSolver.isStandableSlope(multipart, hit.normal())) continue;

            // On equal hit times the part visited first is kept.
            if (earliest == null || hit.time() < earliest.hit.time()) {
                earliest = new SweptSupport(state, hit, inertialInward);
            }
        }
        if (earliest == null) return false;

        // Push out along the hit normal by the inward motion left after the hit, plus skin.
        final double remainingMovementScale = 1.0D - earliest.hit.time();
        final Vec3 carrySupportMotion = earliest.hit.normal().m_82490_(
            earliest.inertialInward * remainingMovementScale + SKIN_WIDTH
        );
        // If world collision blocks the lift, the entity goes on to slope sliding and push-out.
        if (!tryMove(entity, carrySupportMotion)) return false;

        // Only parts allowed to carry the entity are remembered as its support.
        if (multipart.canMultipartCarry(earliest.state.part(), entity)) {
            rememberSupport(entity, multipart, earliest.state);
        }
        final Vec3 movement = entity.m_20184_();
        if (movement.f_82480_ < 0.0D) {
            entity.m_20334_(movement.f_82479_, 0.0D, movement.f_82481_);
        }
        entity.m_6853_(true);
        entity.f_19789_ = 0.0F;
        return true;
    }

    private record SweptSupport(
        GeoMultipartPartState state,
        GeoMultipartSweepResult hit,
        double inertialInward
    ) {
    }

    /**
     * Replaces any earlier support, including one on another multipart, so an entity has at most
     * one remembered carrier.
     */
    private static void rememberSupport(
        final Entity entity, final GeoMultipartEntity multipart, final GeoMultipartPartState state
    ) {
        synchronized (CARRY_SUPPORTS) {
            CARRY_SUPPORTS.put(entity, new CarrySupport(multipart, state.part().getTrackedBoneName(), entity.f_19797_));
        }
    }

    /**
     * Returns the support only when it belongs to this multipart.
     */
    private static CarrySupport supportOf(final Entity entity, final GeoMultipartEntity multipart) {
        synchronized (CARRY_SUPPORTS) {
            final CarrySupport support = CARRY_SUPPORTS.get(entity);
            return support != null && support.owner == multipart ? support : null;
        }
    }

    private static boolean hasCarrySupport(final Entity entity, final GeoMultipartEntity multipart) {
        return supportOf(entity, multipart) != null;
    }

    private static void forgetSupport(final Entity entity, final GeoMultipartEntity multipart) {
        synchronized (CARRY_SUPPORTS) {
            final CarrySupport support = CARRY_SUPPORTS.get(entity);
            if (support != null && support.owner == multipart) CARRY_SUPPORTS.remove(entity);
        }
    }

    /**
     * First part state whose tracked bone name matches, or null.
     */
    private static GeoMultipartPartState findState(
        final GeoMultipartEntity multipart, final String boneName
    ) {
        for (final GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
            if (boneName.equals(state.part().getTrackedBoneName())) return state;
        }
        return null;
    }

    /**
     * Remembered carrier: owning multipart, bone of the carrying part, and entity tick of the last
     * real contact.
     */
    private static final class CarrySupport {
        private final GeoMultipartEntity owner;
        private final String boneName;
        private final int lastSupportedTick;

        private CarrySupport(final GeoMultipartEntity owner, final String boneName, final int lastSupportedTick) {
            this.owner = owner;
            this.boneName = boneName;
            this.lastSupportedTick = lastSupportedTick;
        }
    }

    /**
     * Moves an entity out of the part it penetrates deepest: onto the part if
     * it rests on a standable face, otherwise according to the part's push
     * behaviour, plus an optional horizontal impulse.
     */
    public static void applyPushOut(final GeoMultipartEntity multipart, final Entity entity) {
        final AABB box = entity.m_20191_();
        final GeoMultipartCollisionSolver.Penetration penetration =
            GeoMultipartCollisionSolver.resolveDeepestPenetration(multipart, entity, box);
        if (penetration == null) {
            return;
        }
        // The offset's length is the penetration depth. Depths up to SKIN_WIDTH are left alone.
        final double depth = penetration.offset().m_82553_();
        if (depth <= SKIN_WIDTH) {
            return;
        }
        // Unit direction of the penetration offset.
        final Vec3 normal = penetration.offset().m_82490_(1.0D / depth);
        // Limit how far a single tick may push the entity.
        final double maxPushPerTick = multipart.getMultipartMaxPushOutPerTick(entity);
        final double horizontalDepth = Math.min(depth, maxPushPerTick);
        final double riseBudget = riseBudget(penetration.state());
        // Vertical lift is only searched on parts that can support the entity. It may reach the
        // larger of the push limit and the rise budget.
        final double surfaceRise = penetration.state().part().canSupport(entity)
            ? GeoMultipartCollisionSolver.resolveVerticalSeparation(
                penetration.state(),
                box,
                Math.max(maxPushPerTick, riseBudget)
            )
            : 0.0D;
        // Look for a support face just below the entity once raised by that rise.
        final Optional<GeoMultipartHitboxMath.SupportSurface> surfaceSupport = surfaceRise > SKIN_WIDTH
            ? penetration.state().part().findSupportSurface(
                penetration.state().pose(),
                box.m_82399_().m_82520_(0.0D, surfaceRise + SKIN_WIDTH, 0.0D),
                (box.f_82291_ - box.f_82288_) * 0.5D,
                (box.f_82292_ - box.f_82289_) * 0.5D,
                (box.f_82293_ - box.f_82290_) * 0.5D,
                SKIN_WIDTH * 2.0D,
                MIN_UPWARD_NORMAL_Y
            )
            : Optional.empty();
        final boolean robustMovingFloor = surfaceSupport.isPresent()
            && GeoMultipartCollisionSolver.isStandableSlope(
                (GeoMultipartEntity) penetration.state().part().getOwner(),
                surfaceSupport.get().normal()
            );

        // Resting on a standable face: lift onto it, capped by the rise budget,
        // instead of pushing sideways.
        if (robustMovingFloor) {
            // Lifts by the surface rise when one was found, else by the push-limited depth, never
            // more than the rise budget.
            applySupportContact(
                entity,
                Math.min(surfaceRise > SKIN_WIDTH ? surfaceRise : horizontalDepth, riseBudget)
            );
            return;
        }

        final GeoMultipartPushBehaviour behaviour = multipart.getMultipartPushBehaviour(
            penetration.part(),
            entity
        );
        if (behaviour == GeoMultipartPushBehaviour.NONE) {
            // Only free entities stuck deep inside the part.
            if (depth > STUCK_DEPTH && multipart.freesStuckMultipartEntities(entity)) {
                separate(entity, normal, horizontalDepth);
            }
            return;
        }

        // PUSH_OUT always separates. Other behaviours separate only to free an entity stuck deeper
        // than STUCK_DEPTH. The impulse below applies to every behaviour except NONE.
        if (behaviour == GeoMultipartPushBehaviour.PUSH_OUT
            || (depth > STUCK_DEPTH && multipart.freesStuckMultipartEntities(entity))) {
            separate(entity, normal, horizontalDepth);
        }

        final double impulse = multipart.getMultipartPushImpulse(entity);
        // The impulse is horizontal, along the penetration normal's X and Z only.
        if (impulse > 0.0D && entity.m_6094_()) {
            entity.m_5997_(
                normal.f_82479_ * impulse,
                0.0D,
                normal.f_82481_ * impulse
            );
        }
    }

    /**
     * Moves the entity out along the normal by depth, falling back to the
     * horizontal part only, then straight up, then half the distance.
     */
    private static void separate(
        final Entity entity, final Vec3 normal, final double depth
    ) {
        final Vec3 fullSeparation = normal.m_82490_(depth);
        if (tryMove(entity, fullSeparation)) return;

        if (tryMove(entity, new Vec3(fullSeparation.f_82479_, 0.0D, fullSeparation.f_82481_))) {
            return;
        }

        if (tryMove(entity, new Vec3(0.0D, depth, 0.0D))) {
            return;
        }

        // Last attempt; if world collision blocks it too, the entity is not moved.
        tryMove(entity, fullSeparation.m_82490_(0.5D));
    }

    /**
     * The largest lift onto a support face: the part's vertical movement plus
     * skin, at least {@link #MIN_RISE_BUDGET}.
     */
    private static double riseBudget(final GeoMultipartPartState state) {
        // Example: a part that rose 0.1 this tick gives 0.102. One that stayed still or moved down
        // gives 0.02.
        return Math.max(MIN_RISE_BUDGET, state.deltaY() + SKIN_WIDTH);
    }

    /**
     * Lifts the entity straight up. Velocity and ground state change only when the move succeeded.
     */
    private static void applySupportContact(
        final Entity entity, final double separation
    ) {
        if (!tryMove(entity, new Vec3(0.0D, separation, 0.0D))) {
            return;
        }
        Vec3 movement = entity.m_20184_();
        if (movement.f_82480_ < 0.0D) {
            entity.m_20334_(movement.f_82479_, 0.0D, movement.f_82481_);
        }
        entity.m_6853_(true);
        entity.f_19789_ = 0.0F;
    }

    /**
     * Returns whether the entity moved. Offsets under 1e-6 blocks are refused. The move is
     * all-or-nothing against world collision.
     */
    private static boolean tryMove(final Entity entity, final Vec3 offset) {
        if (offset.m_82556_() < MIN_DELTA_SQUARED) {
            return false;
        }
        final AABB moved = entity.m_20191_().m_82383_(offset);
        // Only move into space that is free of world collision.
        if (!GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.m_9236_(), entity, moved)) return false;
        entity.m_6034_(
            entity.m_20185_() + offset.f_82479_,
            entity.m_20186_() + offset.f_82480_,
            entity.m_20189_() + offset.f_82481_
        );
        return true;
    }

    /**
     * Players are simulated only client-side and every other entity only server-side, so one side
     * moves each entity.
     */
    private static boolean shouldSimulate(final Entity entity, final boolean clientSide) {
        if (entity.f_19794_ || entity.m_5833_() || entity.m_20159_() || entity.m_213877_()) {
            return false;
        }
        if (entity instanceof Player player) {
            return clientSide && player.m_7578_();
        }
        return !clientSide;
    }
}
