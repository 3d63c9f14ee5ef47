/*
 * Implements a pathfinding mob that swaps between flying and ground movement, exposes fifteen
 * named bones as multipart parts, and picks one of four looping poses. Each call of m_8119_ runs
 * updateFlightState, whose grounded and airborne tick counters decide the active navigation and
 * move control, the glide flag and isAirborne. Those results feed currentPose, the animation
 * controller and updateFlightPitch. The pitch is computed only when the level's f_46443_ flag is
 * false and is stored in the synced ROOT_PITCH entry, which getMultipartRootPitchDegrees reads
 * back. Rider placement and dismounting follow the body bone's part state, and part hits are
 * scaled per bone before reaching m_6469_.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import dev.fentanix.chaoslib.common.api.animatable.GeoLivingEntity;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;
import dev.fentanix.chaoslib.common.api.animation.AnimationController;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.api.animation.PlayState;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.api.example.model.DragonMobModelExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartRegistrar;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPushBehaviour;
import dev.fentanix.chaoslib.common.engine.entity.ChaosPosedRetainedEntity;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityPose;
import dev.fentanix.chaoslib.common.engine.entity.SimpleChaosRetainedEntityPose;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;

import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Example flying dragon mob with tracked multipart bones, fly/glide/walk/idle poses,
 * a synced root pitch that follows the flight path, and a single rider seat on the body bone.
 */
public class DragonMobExample extends PathfinderMob implements GeoLivingEntity, GeoMultipartEntity, ChaosPosedRetainedEntity {
    /**
     * Synced float holding the root pitch in degrees. It is registered as 0 in m_8097_, written
     * only by updateFlightPitch, and stays within plus or minus MAX_PITCH_DEGREES.
     */
    private static final EntityDataAccessor<Float> ROOT_PITCH =
            SynchedEntityData.m_135353_(DragonMobExample.class, EntityDataSerializers.f_135029_);

    /**
     * Exponentially smoothed per-tick horizontal distance and vertical change. Both are reset to 0
     * whenever the dragon is not airborne, so every flight starts its pitch estimate from level.
     */
    private double smoothedForwardSpeed;
    private double smoothedClimbSpeed;
    /**
     * Both move controls and both navigations are built once and reused; applyMovementMode only
     * swaps references.
     */
    private final MoveControl airMoveControl = new FlyingMoveControl(this, 10, false);
    private final MoveControl groundMoveControl = new MoveControl(this);
    private final PathNavigation airNavigation;
    private final PathNavigation groundNavigation;
    /**
     * Consecutive ticks with m_20096_ true; zeroed on any tick where it is false.
     */
    private int groundedTicks;
    /**
     * Consecutive ticks with m_20096_ false; zeroed on any grounded tick. It drives isAirborne.
     */
    private int airborneTicks;
    /**
     * Kept between 0 and GLIDE_STATE_HYSTERESIS_TICKS. It rises one per descending tick and falls
     * one per other airborne tick.
     */
    private int descendingTicks;
    // Set after a sustained descent, cleared once the descent has fully stopped.
    private boolean gliding;

    // Descending past GLIDE_DESCENT_SPEED for GLIDE_STATE_HYSTERESIS_TICKS switches to the glide pose.
    private static final double GLIDE_DESCENT_SPEED = 0.04;
    /**
     * Example: a dragon dropping faster than 0.04 per tick for 10 airborne ticks with no break
     * reaches the cap and starts gliding.
     */
    private static final int GLIDE_STATE_HYSTERESIS_TICKS = 10;

    /**
     * After more than 220 grounded ticks in a row, the server side adds 0.62 to the vertical
     * velocity to lift off.
     */
    private static final int TAKEOFF_GROUND_TICKS = 220;
    private static final double TAKEOFF_IMPULSE = 0.62;
    /**
     * isAirborne needs more than 3 airborne ticks, so short hops of up to 3 ticks never leave
     * ground mode.
     */
    private static final int FLIGHT_STATE_HYSTERESIS_TICKS = 3;
    /**
     * Compared against m_165925_ of the velocity to choose WALK over IDLE while not airborne.
     */
    private static final double GROUND_MOVE_THRESHOLD = 0.0015;

    // Seat offset local to the body bone pose; falls back to a point above the root when
    // the pose drifts too far from the entity.
    private static final double RIDER_SEAT_HEIGHT = 0.42;
    private static final double RIDER_SEAT_FORWARD = -0.15;
    private static final double DISMOUNT_CLEARANCE = 0.6;
    /**
     * Squared distance, so the body-bone seat is used only within 4 blocks of the entity position.
     */
    private static final double MAX_SEAT_DRIFT_SQUARED = 16.0;

    private static final float MAX_PITCH_DEGREES = 35.0F;
    private static final float PITCH_SMOOTHING = 0.12F;
    private static final double FLIGHT_PATH_SMOOTHING = 0.2;
    /**
     * Floor for the horizontal term in the pitch angle, so a near-vertical climb at low forward
     * speed does not spike toward 90 degrees before clamping.
     */
    private static final double MIN_FORWARD_SPEED = 0.02;

    // Slope sliding tuning for the multipart collision.
    private static final double MAX_STANDABLE_SLOPE_DEGREES = 50.0;
    private static final double SLOPE_SLIDE_ACCELERATION = 0.06;
    private static final double MAX_SLOPE_SLIDE_SPEED = 0.30;

    public static final String ANIMATION_FLY = "animation.example_dragon.fly";
    public static final String ANIMATION_GLIDE = "animation.example_dragon.glide";
    public static final String ANIMATION_IDLE = "animation.example_dragon.idle";
    public static final String ANIMATION_WALK = "animation.example_dragon.walk";

    public static final String BONE_BODY = "body";
    public static final String BONE_NECK = "neck";
    public static final String BONE_HEAD = "head";
    public static final String BONE_TAIL_BASE = "tail_base";
    public static final String BONE_TAIL_TIP = "tail_tip";
    public static final String BONE_WING_LEFT_INNER = "wing_left_inner";
    public static final String BONE_WING_LEFT_OUTER = "wing_left_outer";
    public static final String BONE_WING_LEFT_TIP = "wing_left_tip";
    public static final String BONE_WING_RIGHT_INNER = "wing_right_inner";
    public static final String BONE_WING_RIGHT_OUTER = "wing_right_outer";
    public static final String BONE_WING_RIGHT_TIP = "wing_right_tip";
    public static final String BONE_LEG_FRONT_LEFT = "leg_front_left";
    public static final String BONE_LEG_FRONT_RIGHT = "leg_front_right";
    public static final String BONE_LEG_BACK_LEFT = "leg_back_left";
    public static final String BONE_LEG_BACK_RIGHT = "leg_back_right";

    /**
     * registerMultipartParts tracks every name in this list in order. damageMultiplier and
     * debugColor switch on the same constants.
     */
    public static final List<String> TRACKED_BONES = List.of(
            BONE_BODY, BONE_NECK, BONE_HEAD, BONE_TAIL_BASE, BONE_TAIL_TIP,
            BONE_WING_LEFT_INNER, BONE_WING_LEFT_OUTER, BONE_WING_LEFT_TIP,
            BONE_WING_RIGHT_INNER, BONE_WING_RIGHT_OUTER, BONE_WING_RIGHT_TIP,
            BONE_LEG_FRONT_LEFT, BONE_LEG_FRONT_RIGHT, BONE_LEG_BACK_LEFT, BONE_LEG_BACK_RIGHT
    );

    /**
     * Each pose pairs a looping RawAnimation with its animation name and the value 5; currentPose
     * returns one of these shared instances.
     */
    private static final ChaosRetainedEntityPose FLY = new SimpleChaosRetainedEntityPose(
            RawAnimation.begin().thenLoop(ANIMATION_FLY), ANIMATION_FLY, 5);
    private static final ChaosRetainedEntityPose GLIDE = new SimpleChaosRetainedEntityPose(
            RawAnimation.begin().thenLoop(ANIMATION_GLIDE), ANIMATION_GLIDE, 5);
    private static final ChaosRetainedEntityPose WALK = new SimpleChaosRetainedEntityPose(
            RawAnimation.begin().thenLoop(ANIMATION_WALK), ANIMATION_WALK, 5);
    private static final ChaosRetainedEntityPose IDLE = new SimpleChaosRetainedEntityPose(
            RawAnimation.begin().thenLoop(ANIMATION_IDLE), ANIMATION_IDLE, 5);

    /**
     * The super call runs first, and then the air navigation and air move control are assigned
     * directly. The dragon therefore starts in air mode, and the first updateFlightState switches
     * it to ground until 4 airborne ticks have passed.
     */
    public DragonMobExample(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.airNavigation = createFlyingNavigation(level);
        this.groundNavigation = new GroundPathNavigation(this, level);
        this.f_21342_ = this.airMoveControl;
        this.f_21344_ = this.airNavigation;
        this.m_21530_();
    }

    private FlyingPathNavigation createFlyingNavigation(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_7008_(true);
        return navigation;
    }

    /**
     * Compares by reference, so repeated calls in the same mode do nothing. Otherwise it calls
     * m_26573_ on the outgoing navigation before swapping, so its path does not stay attached to
     * the inactive one.
     */
    private void applyMovementMode(boolean airborne) {
        PathNavigation wantedNavigation = airborne ? this.airNavigation : this.groundNavigation;
        if (this.f_21344_ == wantedNavigation) {
            return;
        }
        this.f_21344_.m_26573_();
        this.f_21344_ = wantedNavigation;
        this.f_21342_ = airborne ? this.airMoveControl : this.groundMoveControl;
    }

    /**
     * Base mob attributes with five overrides, for example 120.0 and 48.0; goals and movement read
     * these values from the entity.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 120.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22280_, 0.6)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    @Override
    protected void m_8099_() {
        // Priority numbers order the goals: DragonCruiseGoal at 1 ranks above the stroll at 2 and
        // the look goals at 4 and 5.
        this.f_21345_.m_25352_(1, new DragonCruiseGoal(this));
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_() {
        // The superclass step runs first, so updateFlightState reads the ground flag and velocity
        // that step left. Pitch updates happen only when f_46443_ is false because ROOT_PITCH is
        // synced from that side.
        super.m_8119_();
        updateFlightState();
        if (!this.m_9236_().f_46443_) {
            updateFlightPitch();
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ROOT_PITCH, 0.0F);
    }

    /**
     * The movement mode is applied from the previous tick's counters before they are advanced. A
     * dragon that has just landed therefore keeps air movement for that tick.
     */
    private void updateFlightState() {
        applyMovementMode(this.isAirborne());
        if (this.m_20096_()) {
            this.groundedTicks++;
            this.airborneTicks = 0;
            // Resetting groundedTicks makes the next automatic takeoff wait another 220 grounded
            // ticks.
            if (!this.m_9236_().f_46443_ && this.groundedTicks > TAKEOFF_GROUND_TICKS) {
                this.groundedTicks = 0;
                this.m_20256_(this.m_20184_().m_82520_(0.0, TAKEOFF_IMPULSE, 0.0));
                this.f_19812_ = true;
            }
        } else {
            this.airborneTicks++;
            this.groundedTicks = 0;
            // The glide state is updated only while off the ground. A landed dragon keeps its last
            // gliding value, but currentPose ignores it until isAirborne is true again.
            updateGlideState();
        }
    }

    private void updateGlideState() {
        // Dive hysteresis keeps the wing switch from flickering across the glide threshold.
        boolean descending = this.m_20184_().f_82480_ < -GLIDE_DESCENT_SPEED;
        // Example: after a 10-tick dive the counter is 10 and gliding becomes true. Level flight
        // then lowers it by one per tick, and gliding clears only when it reaches 0, 10 ticks
        // later. Values from 1 to 9 leave the flag unchanged.
        this.descendingTicks = descending
                ? Math.min(GLIDE_STATE_HYSTERESIS_TICKS, this.descendingTicks + 1)
                : Math.max(0, this.descendingTicks - 1);
        if (this.descendingTicks >= GLIDE_STATE_HYSTERESIS_TICKS) {
            this.gliding = true;
        } else if (this.descendingTicks == 0) {
            this.gliding = false;
        }
    }

    public boolean isAirborne() {
        return this.airborneTicks > FLIGHT_STATE_HYSTERESIS_TICKS;
    }

    /**
     * Pitch comes from the angle of the smoothed flight path. Example: forward 0.5 and climb 0.2
     * give atan2(0.2, 0.5), about 21.8 degrees, which is within the clamp. Forward 0.01 and climb
     * 0.3 use the 0.02 floor, giving about 86 degrees, which is clamped to 35. The stored value
     * then moves toward that target by PITCH_SMOOTHING per tick.
     */
    private void updateFlightPitch() {
        if (!this.isAirborne()) {
            this.smoothedForwardSpeed = 0.0;
            this.smoothedClimbSpeed = 0.0;
            // On the ground the pitch is set straight to 0 with no easing.
            this.f_19804_.m_135381_(ROOT_PITCH, 0.0F);
            return;
        }

        // Distance moved since the previous-position fields f_19854_ and f_19856_, so the estimate
        // follows actual motion rather than requested velocity.
        double horizontalDelta = Math.sqrt(
                Mth.m_144952_(this.m_20185_() - this.f_19854_) + Mth.m_144952_(this.m_20189_() - this.f_19856_));
        double verticalDelta = this.m_20186_() - this.f_19855_;
        this.smoothedForwardSpeed = Mth.m_14139_(FLIGHT_PATH_SMOOTHING, this.smoothedForwardSpeed, horizontalDelta);
        this.smoothedClimbSpeed = Mth.m_14139_(FLIGHT_PATH_SMOOTHING, this.smoothedClimbSpeed, verticalDelta);

        double pitchDegrees = Math.toDegrees(Math.atan2(
                this.smoothedClimbSpeed, Math.max(this.smoothedForwardSpeed, MIN_FORWARD_SPEED)));
        float targetPitch = (float) Mth.m_14008_(pitchDegrees, -MAX_PITCH_DEGREES, MAX_PITCH_DEGREES);
        float currentPitch = Mth.m_14179_(PITCH_SMOOTHING, this.f_19804_.m_135370_(ROOT_PITCH), targetPitch);
        // Magnitudes below 0.05 degrees are stored as exactly 0, so the pitch settles instead of
        // decaying toward zero indefinitely.
        this.f_19804_.m_135381_(ROOT_PITCH, Math.abs(currentPitch) < 0.05F ? 0.0F : currentPitch);
    }

    @Override
    public float getMultipartRootPitchDegrees() {
        return this.f_19804_.m_135370_(ROOT_PITCH);
    }

    /**
     * Always returns a ground navigation. The constructor then overwrites f_21344_ with the air
     * navigation.
     */
    @Override
    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    @Override
    public boolean m_6147_() {
        return false;
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    // Right-click mounts the dragon when it has no rider and the player is not sneaking.
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Mounting happens only when the dragon has no passengers, the player's m_36341_ is false
        // and f_46443_ is false. All other cases return m_19078_ of the f_46443_ flag.
        if (this.m_20160_() || player.m_36341_() || this.m_9236_().f_46443_) {
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        player.m_20329_(this);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Exclusive seat.
        return this.m_20197_().isEmpty();
    }

    // Keeps the rider on the seat derived from the live body bone pose.
    @Override
    protected void m_19956_(Entity passenger, MoveFunction callback) {
        // Entities for which m_20363_ is false are left where they are.
        if (!this.m_20363_(passenger)) {
            return;
        }
        Vec3 seat = this.seatPosition();
        // The passenger's m_6049_ is added to the seat height before the callback moves it.
        callback.m_20372_(passenger, seat.f_82479_, seat.f_82480_ + passenger.m_6049_(), seat.f_82481_);
    }

    /**
     * Scans the part states for the first one tracking the body bone. It offsets that pose locally
     * by 0.42 up and -0.15 forward. If that point is over 4 blocks from the entity, or no body
     * state exists yet, it returns a point 1.32 above the entity position.
     */
    private Vec3 seatPosition() {
        Vec3 safeFallbackPosition = this.m_20182_().m_82520_(0.0, 1.32, 0.0);
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(this)) {
            if (!BONE_BODY.equals(state.part().getTrackedBoneName())) {
                continue;
            }
            Vec3 seat = state.pose()
                    .withLocalOffset(0.0, RIDER_SEAT_HEIGHT, RIDER_SEAT_FORWARD)
                    .position();
            return seat.m_82557_(this.m_20182_()) > MAX_SEAT_DRIFT_SQUARED
                    ? safeFallbackPosition
                    : seat;
        }
        return safeFallbackPosition;
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // The dismount point is 0.6 above the current seat, so it also uses the fallback when the
        // body pose is missing or has drifted.
        return this.seatPosition().m_82520_(0.0, DISMOUNT_CLEARANCE, 0.0);
    }

    /**
     * Airborne gives GLIDE or FLY depending on the glide flag. Otherwise the velocity measure from
     * m_165925_ picks WALK above 0.0015 and IDLE at or below it.
     */
    @Override
    public ChaosRetainedEntityPose currentPose() {
        if (this.isAirborne()) {
            return this.gliding ? GLIDE : FLY;
        }
        return this.m_20184_().m_165925_() > GROUND_MOVE_THRESHOLD ? WALK : IDLE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with value 5, priority 0 and AVERAGE blending plays whichever pose
        // currentPose selects.
        controllers.add(new AnimationController<>(this, 5, this::flightAnimation)
                .priority(0).blendMode(AnimationPlaybackController.BlendMode.AVERAGE));
    }

    private PlayState flightAnimation(AnimationState<DragonMobExample> state) {
        // Sets the current pose's clip on every call and keeps playing, so pose changes take
        // effect on the next controller evaluation.
        return state.setAndContinue(this.currentPose().clip());
    }

    @Override
    public void registerMultipartParts(GeoMultipartPartRegistrar registrar) {
        for (String boneName : TRACKED_BONES) {
            registrar.track(boneName);
        }
    }

    @Override
    public ResourceLocation getMultipartModelResource() {
        return DragonMobModelExample.MODEL;
    }

    @Override
    public ResourceLocation getMultipartAnimationResource() {
        return DragonMobModelExample.ANIMATION;
    }

    @Override
    public GeoMultipartPushBehaviour getMultipartPushBehaviour(GeoEntityPart<?> part, Entity entity) {
        // No part pushes any entity.
        return GeoMultipartPushBehaviour.NONE;
    }

    @Override
    public boolean hasMultipartSlopeSliding() {
        // Slope sliding is enabled with the limits below: slopes steeper than 50 degrees are not
        // standable, sliding gains 0.06 and is capped at 0.30.
        return true;
    }

    @Override
    public double getMultipartMaxStandableSlope() {
        return MAX_STANDABLE_SLOPE_DEGREES;
    }

    @Override
    public double getMultipartSlopeSlideAcceleration() {
        return SLOPE_SLIDE_ACCELERATION;
    }

    @Override
    public double getMultipartMaxSlopeSlideSpeed() {
        return MAX_SLOPE_SLIDE_SPEED;
    }

    // Riders never collide with their own dragon; strangers still do.
    @Override
    public boolean canMultipartPartCollideWith(GeoEntityPart<?> part, Entity entity) {
        // m_20363_ decides whether an entity is exempt; entities it returns false for still
        // collide with the parts.
        return !this.m_20363_(entity);
    }

    @Override
    public boolean damageMultipartPart(GeoEntityPart<?> part, DamageSource source, float amount) {
        // A part hit is scaled and then routed through the entity's own m_6469_. Example: 10
        // damage to the head becomes 30, and 10 to a leg becomes 5.
        return this.m_6469_(source, amount * damageMultiplier(part.getTrackedBoneName()));
    }

    private static float damageMultiplier(String boneName) {
        // Tail base, inner wings and legs are not listed and take the 0.5 default.
        return switch (boneName) {
            case BONE_HEAD -> 3.0F;
            case BONE_NECK -> 2.0F;
            case BONE_WING_LEFT_TIP, BONE_WING_RIGHT_TIP -> 1.5F;
            case BONE_WING_LEFT_OUTER, BONE_WING_RIGHT_OUTER -> 1.25F;
            case BONE_BODY -> 1.0F;
            case BONE_TAIL_TIP -> 0.75F;
            default -> 0.5F;
        };
    }

    @Override
    public int getMultipartDebugHitboxColor(String boneName) {
        return debugColor(boneName);
    }

    // ARGB debug hitbox colors per bone group.
    private static int debugColor(String boneName) {
        // Tail base and tail tip share one color, and the wings are grouped by segment across both
        // sides. Legs fall to the default value.
        return switch (boneName) {
            case BONE_HEAD -> 0xFFFF3030;
            case BONE_NECK -> 0xFFFF9A30;
            case BONE_BODY -> 0xFF4884C4;
            case BONE_TAIL_BASE, BONE_TAIL_TIP -> 0xFFD68E2C;
            case BONE_WING_LEFT_INNER, BONE_WING_RIGHT_INNER -> 0xFF44C46A;
            case BONE_WING_LEFT_OUTER, BONE_WING_RIGHT_OUTER -> 0xFF2FA8C4;
            case BONE_WING_LEFT_TIP, BONE_WING_RIGHT_TIP -> 0xFF9A5AD8;
            default -> 0xFFB0B0B0;
        };
    }

    /**
     * Fixed answer that does not depend on any state.
     */
    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean shouldRenderRootDebugHitbox() {
        return false;
    }

    /**
     * Returns false for every distance.
     */
    @Override
    public boolean m_6785_(double distanceSquared) {
        return false;
    }
}
