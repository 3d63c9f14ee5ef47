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
 * Demo large winged, rideable multipart mob. It tracks body, neck, head, tail, wing and leg
 * bones as parts, syncs a smoothed root pitch through its own entity data, and selects looping
 * fly, glide, walk and idle poses from its movement state.
 */
public class DragonMobExample extends PathfinderMob
		implements GeoLivingEntity, GeoMultipartEntity, ChaosPosedRetainedEntity {
	private static final EntityDataAccessor<Float> ROOT_PITCH =
			SynchedEntityData.defineId(DragonMobExample.class, EntityDataSerializers.FLOAT);
	private double smoothedForwardSpeed;
	private double smoothedClimbSpeed;
	private final MoveControl airMoveControl = new FlyingMoveControl(this, 10, false);
	private final MoveControl groundMoveControl = new MoveControl(this);
	private final PathNavigation airNavigation;
	private final PathNavigation groundNavigation;
	// Consecutive ticks on the ground; a long enough streak triggers a takeoff impulse.
	private int groundedTicks;

	private int airborneTicks;
	private int descendingTicks;
	private boolean gliding;
	// Presentation knobs: a descending dragon settles into a held glide pose instead of
	// flickering between poses, and a long grounded streak triggers a takeoff.
	private static final double GLIDE_DESCENT_SPEED = 0.04D;
	private static final int GLIDE_STATE_HYSTERESIS_TICKS = 10;
	private static final int TAKEOFF_GROUND_TICKS = 220;
	private static final double TAKEOFF_IMPULSE = 0.62D;

	private static final int FLIGHT_STATE_HYSTERESIS_TICKS = 3;
	/** Squared horizontal movement below this threshold in a tick is treated as standing still. */
	private static final double GROUND_MOVE_THRESHOLD = 0.0015D;
	private static final double RIDER_SEAT_HEIGHT = 0.42D;
	private static final double RIDER_SEAT_FORWARD = -0.15D;
	private static final double DISMOUNT_CLEARANCE = 0.6D;
	/**
	 * If the seat on the body bone ends up farther than this (squared) from the entity position,
	 * the bone data is treated as unusable and the entity-relative fallback seat is used.
	 */
	private static final double MAX_SEAT_DRIFT_SQUARED = 16.0D;

	private static final float MAX_PITCH_DEGREES = 35.0F;
	private static final float PITCH_SMOOTHING = 0.12F;
	/**
	 * Weight of each tick's measured motion in the moving averages of forward and climb speed,
	 * which keeps the pitch from flickering at level flight.
	 */
	private static final double FLIGHT_PATH_SMOOTHING = 0.2D;

	private static final double MIN_FORWARD_SPEED = 0.02D;
	private static final double MAX_STANDABLE_SLOPE_DEGREES = 50.0D;
	private static final double SLOPE_SLIDE_ACCELERATION = 0.06D;
	private static final double MAX_SLOPE_SLIDE_SPEED = 0.3D;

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

	public static final List<String> TRACKED_BONES = List.of(
			BONE_BODY, BONE_NECK, BONE_HEAD, BONE_TAIL_BASE, BONE_TAIL_TIP,
			BONE_WING_LEFT_INNER, BONE_WING_LEFT_OUTER, BONE_WING_LEFT_TIP,
			BONE_WING_RIGHT_INNER, BONE_WING_RIGHT_OUTER, BONE_WING_RIGHT_TIP,
			BONE_LEG_FRONT_LEFT, BONE_LEG_FRONT_RIGHT, BONE_LEG_BACK_LEFT, BONE_LEG_BACK_RIGHT);

	private static final ChaosRetainedEntityPose FLY = new SimpleChaosRetainedEntityPose(
			RawAnimation.begin().thenLoop(ANIMATION_FLY), ANIMATION_FLY, 5);
	private static final ChaosRetainedEntityPose GLIDE = new SimpleChaosRetainedEntityPose(
			RawAnimation.begin().thenLoop(ANIMATION_GLIDE), ANIMATION_GLIDE, 5);
	private static final ChaosRetainedEntityPose WALK = new SimpleChaosRetainedEntityPose(
			RawAnimation.begin().thenLoop(ANIMATION_WALK), ANIMATION_WALK, 5);
	private static final ChaosRetainedEntityPose IDLE = new SimpleChaosRetainedEntityPose(
			RawAnimation.begin().thenLoop(ANIMATION_IDLE), ANIMATION_IDLE, 5);

	public DragonMobExample(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		airNavigation = createFlyingNavigation(level);
		groundNavigation = new GroundPathNavigation(this, level);
		moveControl = airMoveControl;
		navigation = airNavigation;
		setPersistenceRequired();
	}

	private FlyingPathNavigation createFlyingNavigation(Level level) {
		FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
		navigation.setCanFloat(true);
		return navigation;
	}

	/**
	 * Switches between the ground navigator and move control while grounded and the flying
	 * ones while airborne, stopping the current path on each switch.
	 */
	private void applyMovementMode(boolean airborne) {
		PathNavigation wanted = airborne ? airNavigation : groundNavigation;
		if (navigation == wanted) {
			return;
		}
		navigation.stop();
		navigation = wanted;
		moveControl = airborne ? airMoveControl : groundMoveControl;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 120.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.22D)
				.add(Attributes.FLYING_SPEED, 0.60D)
				.add(Attributes.FOLLOW_RANGE, 48.0D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.80D);
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(1, new DragonCruiseGoal(this));
		goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 16.0F));
		goalSelector.addGoal(5, new RandomLookAroundGoal(this));
	}

	/**
	 * Updates the flight state on both sides each tick; the root pitch is computed on the
	 * server only and synced through entity data.
	 */
	@Override
	public void tick() {
		super.tick();
		updateFlightState();
		if (!level().isClientSide) {
			updateFlightPitch();
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ROOT_PITCH, 0.0F);
	}

	/**
	 * Counts grounded and airborne ticks and picks the matching movement mode. After a long
	 * grounded streak the server applies one upward impulse so the dragon takes off again.
	 */
	private void updateFlightState() {
		applyMovementMode(isAirborne());
		if (onGround()) {
			groundedTicks++;
			airborneTicks = 0;
			if (!level().isClientSide && groundedTicks > TAKEOFF_GROUND_TICKS) {
				groundedTicks = 0;
				setDeltaMovement(getDeltaMovement().add(0.0D, TAKEOFF_IMPULSE, 0.0D));
				hasImpulse = true;
			}
			return;
		}
		airborneTicks++;
		groundedTicks = 0;
		updateGlideState();
	}

	/**
	 * Counts descending ticks up to a cap and enters the glide pose once the cap is reached,
	 * leaving it only when the count has fallen back to zero.
	 */
	private void updateGlideState() {
		boolean descending = getDeltaMovement().y < -GLIDE_DESCENT_SPEED;
		descendingTicks = descending ? Math.min(GLIDE_STATE_HYSTERESIS_TICKS, descendingTicks + 1)
				: Math.max(0, descendingTicks - 1);
		if (descendingTicks >= GLIDE_STATE_HYSTERESIS_TICKS) {
			gliding = true;
		} else if (descendingTicks == 0) {
			gliding = false;
		}
	}

	public boolean isAirborne() {
		return airborneTicks > FLIGHT_STATE_HYSTERESIS_TICKS;
	}

	/**
	 * Derives the root pitch from the observed motion: the smoothed climb and forward speeds give
	 * a flight path angle, which is clamped and eased toward. Outside flight the pitch is zero.
	 */
	private void updateFlightPitch() {
		if (!isAirborne()) {
			smoothedForwardSpeed = 0.0D;
			smoothedClimbSpeed = 0.0D;
			entityData.set(ROOT_PITCH, 0.0F);
			return;
		}
		double horizontal = Math.sqrt(Mth.square(getX() - xo) + Mth.square(getZ() - zo));
		double vertical = getY() - yo;
		smoothedForwardSpeed = Mth.lerp(FLIGHT_PATH_SMOOTHING, smoothedForwardSpeed, horizontal);
		smoothedClimbSpeed = Mth.lerp(FLIGHT_PATH_SMOOTHING, smoothedClimbSpeed, vertical);
		double angle = Math.toDegrees(Math.atan2(smoothedClimbSpeed, Math.max(smoothedForwardSpeed, MIN_FORWARD_SPEED)));
		float target = (float) Mth.clamp(angle, -MAX_PITCH_DEGREES, MAX_PITCH_DEGREES);
		float pitch = Mth.lerp(PITCH_SMOOTHING, entityData.get(ROOT_PITCH), target);
		entityData.set(ROOT_PITCH, Math.abs(pitch) < 0.05F ? 0.0F : pitch);
	}

	@Override
	public float getMultipartRootPitchDegrees() {
		return entityData.get(ROOT_PITCH);
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new GroundPathNavigation(this, level);
	}

	@Override
	public boolean onClimbable() {
		return false;
	}

	@Override
	public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (!isVehicle() && !player.isSecondaryUseActive() && !level().isClientSide) {
			player.startRiding(this);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.sidedSuccess(level().isClientSide);
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		return getPassengers().isEmpty();
	}

	/** Seats the rider at the anchor on the {@code body} bone. */
	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
		if (!hasPassenger(passenger)) {
			return;
		}
		Vec3 seat = seatPosition();
		Vec3 vehicleAttachment = passenger.getVehicleAttachmentPoint(this);
		callback.accept(passenger, seat.x - vehicleAttachment.x, seat.y - vehicleAttachment.y,
				seat.z - vehicleAttachment.z);
	}

	/**
	 * World-space seat offset from the posed {@code body} part. If no body part state exists, or
	 * the seat drifts too far from the entity, a fixed point above the entity position is used.
	 */
	private Vec3 seatPosition() {
		Vec3 fallback = position().add(0.0D, 1.32D, 0.0D);
		for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(this)) {
			if (!BONE_BODY.equals(state.part().getTrackedBoneName())) {
				continue;
			}
			Vec3 seat = state.pose().withLocalOffset(0.0D, RIDER_SEAT_HEIGHT, RIDER_SEAT_FORWARD).position();
			return seat.distanceToSqr(position()) > MAX_SEAT_DRIFT_SQUARED ? fallback : seat;
		}
		return fallback;
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		return seatPosition().add(0.0D, DISMOUNT_CLEARANCE, 0.0D);
	}

	/**
	 * Fallback presentation pose: gliding when airborne and descending, flying when airborne,
	 * walking when grounded and moving, and idle otherwise.
	 */
	@Override
	public ChaosRetainedEntityPose currentPose() {
		if (isAirborne()) {
			return gliding ? GLIDE : FLY;
		}
		return getDeltaMovement().horizontalDistanceSqr() > GROUND_MOVE_THRESHOLD ? WALK : IDLE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, 5, this::flightAnimation)
				.priority(0).blendMode(AnimationPlaybackController.BlendMode.AVERAGE));
	}

	private PlayState flightAnimation(AnimationState<DragonMobExample> state) {
		return state.setAndContinue(currentPose().clip());
	}

	@Override
	public void registerMultipartParts(GeoMultipartPartRegistrar registrar) {
		for (String bone : TRACKED_BONES) {
			registrar.track(bone);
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
		return GeoMultipartPushBehaviour.NONE;
	}

	@Override
	public boolean hasMultipartSlopeSliding() {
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

	@Override
	public boolean canMultipartPartCollideWith(GeoEntityPart<?> part, Entity entity) {
		return !hasPassenger(entity);
	}

	@Override
	public boolean damageMultipartPart(GeoEntityPart<?> part, DamageSource source, float amount) {
		return hurt(source, amount * damageMultiplier(part.getTrackedBoneName()));
	}

	/**
	 * Per-part damage weighting: the head and neck take the most damage, wing tips and outer
	 * wings more than the body, and the tail and other parts less.
	 */
	private static float damageMultiplier(String trackedBoneName) {
		return switch (trackedBoneName) {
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
	public int getMultipartDebugHitboxColor(String trackedBoneName) {
		return debugColor(trackedBoneName);
	}

	private static int debugColor(String trackedBoneName) {
		return switch (trackedBoneName) {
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

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldRenderRootDebugHitbox() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}
}
