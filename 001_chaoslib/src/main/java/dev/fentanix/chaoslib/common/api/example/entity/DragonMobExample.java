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

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1331;
import net.minecraft.class_1335;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * Animatable entity example that demonstrates retained pose state,
 * multipart colliders, local controller tuning, and a flight goal.
 */
public class DragonMobExample extends class_1314 implements GeoLivingEntity, GeoMultipartEntity, ChaosPosedRetainedEntity {
    // Synced root pitch, computed on the server from the flight path.
    private static final class_2940<Float> ROOT_PITCH = class_2945.method_12791(DragonMobExample.class, class_2943.field_13320);

    private double smoothedForwardSpeed;
    private double smoothedClimbSpeed;
    // Separate move controls for flight and for walking; applyMovementMode swaps between them.
    private final class_1335 airMoveControl = new class_1331(this, 10, false);
    private final class_1335 groundMoveControl = new class_1335(this);
    // Separate navigation instances keep air and ground movement apart instead of mutating one object back and forth.
    private final class_1408 airNavigation;
    private final class_1408 groundNavigation;

    // Tick counters debounce take-off and landing so brief collisions or small bobbles do not flap the animation graph one tick at a time.
    private int groundedTicks;
    private int airborneTicks;
    // Counts ticks of sustained descent to decide when the dragon is gliding.
    private int descendingTicks;
    private boolean gliding;
    private static final double GLIDE_DESCENT_SPEED = 0.04D;
    private static final int GLIDE_STATE_HYSTERESIS_TICKS = 10;
    private static final int TAKEOFF_GROUND_TICKS = 220;
    private static final double TAKEOFF_IMPULSE = 0.62D;
    private static final int FLIGHT_STATE_HYSTERESIS_TICKS = 3;
    private static final double GROUND_MOVE_THRESHOLD = 0.0015D;
    // Rider seat is offset from the body bone, falling back to a fixed offset if the bone drifts too far from the root.
    private static final double RIDER_SEAT_HEIGHT = 0.42D;
    private static final double RIDER_SEAT_FORWARD = -0.15D;
    private static final double DISMOUNT_CLEARANCE = 0.6D;
    private static final double MAX_SEAT_DRIFT_SQUARED = 4.0D * 4.0D;
    private static final float MAX_PITCH_DEGREES = 35.0F;
    private static final float PITCH_SMOOTHING = 0.12F;
    // Lerp factor for smoothing the measured flight speeds that drive the pitch.
    private static final double FLIGHT_PATH_SMOOTHING = 0.2D;
    private static final double MIN_FORWARD_SPEED = 0.02D;
    private static final double MAX_STANDABLE_SLOPE_DEGREES = 50.0D;
    private static final double SLOPE_SLIDE_ACCELERATION = 0.06D;
    private static final double MAX_SLOPE_SLIDE_SPEED = 0.30D;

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
            BONE_BODY,
            BONE_NECK,
            BONE_HEAD,
            BONE_TAIL_BASE,
            BONE_TAIL_TIP,
            BONE_WING_LEFT_INNER,
            BONE_WING_LEFT_OUTER,
            BONE_WING_LEFT_TIP,
            BONE_WING_RIGHT_INNER,
            BONE_WING_RIGHT_OUTER,
            BONE_WING_RIGHT_TIP,
            BONE_LEG_FRONT_LEFT,
            BONE_LEG_FRONT_RIGHT,
            BONE_LEG_BACK_LEFT,
            BONE_LEG_BACK_RIGHT
    );

    // One looping pose per movement state.
    private static final ChaosRetainedEntityPose FLY = new SimpleChaosRetainedEntityPose(
        RawAnimation.begin().thenLoop(ANIMATION_FLY),
        ANIMATION_FLY,
        5
    );
    private static final ChaosRetainedEntityPose GLIDE = new SimpleChaosRetainedEntityPose(
        RawAnimation.begin().thenLoop(ANIMATION_GLIDE),
        ANIMATION_GLIDE,
        5
    );
    private static final ChaosRetainedEntityPose WALK = new SimpleChaosRetainedEntityPose(
        RawAnimation.begin().thenLoop(ANIMATION_WALK),
        ANIMATION_WALK,
        5
    );
    private static final ChaosRetainedEntityPose IDLE = new SimpleChaosRetainedEntityPose(
        RawAnimation.begin().thenLoop(ANIMATION_IDLE),
        ANIMATION_IDLE,
        5
    );

    public DragonMobExample(class_1299<? extends class_1314> type, class_1937 level) {
        super(type, level);

        this.airNavigation = this.createFlyingNavigation(level);
        this.groundNavigation = new class_1409(this, level);
        this.field_6207 = this.airMoveControl;
        this.field_6189 = this.airNavigation;

        this.method_5971();
    }

    private class_1407 createFlyingNavigation(class_1937 level) {
        class_1407 navigation = new class_1407(this, level);
        navigation.method_6354(true);
        return navigation;
    }

    /**
     * Swaps navigation and move control between flight and walking, stopping the old path first.
     * Keeping one navigation per mode avoids rebuilding path state every tick.
     */
    private void applyMovementMode(boolean airborne) {
        class_1408 wanted = airborne ? this.airNavigation : this.groundNavigation;

        if (this.field_6189 == wanted) {
            return;
        }

        this.field_6189.method_6340();
        this.field_6189 = wanted;
        this.field_6207 = airborne ? this.airMoveControl : this.groundMoveControl;
    }

    public static class_5132.class_5133 createAttributes() {
        // Attributes define the entity's default stats.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 120.0D)
                .method_26868(class_5134.field_23719, 0.22D)
                .method_26868(class_5134.field_23720, 0.6D)
                .method_26868(class_5134.field_23717, 48.0D)
                .method_26868(class_5134.field_23718, 0.8D);
    }

    @Override
    protected void method_5959() {
        // The cruise goal steers the dragon while it is airborne.
        this.field_6201.method_6277(1, new DragonCruiseGoal(this));
        this.field_6201.method_6277(2, new class_1394(this, 0.8D));
        this.field_6201.method_6277(4, new class_1361(this, class_1657.class, 16.0F));
        this.field_6201.method_6277(5, new class_1376(this));
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // Flight state runs on both sides; the synced pitch is computed on the server only.
        this.updateFlightState();

        if (!this.method_37908().field_9236) {
            this.updateFlightPitch();
        }
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(ROOT_PITCH, 0.0F);
    }

    /** Counts grounded and airborne ticks, launches the dragon after it has rested long enough, and tracks gliding while in the air. */
    private void updateFlightState() {
        // Choose the local movement model from the debounced airborne state.
        this.applyMovementMode(this.isAirborne());

        if (this.method_24828()) {
            this.groundedTicks++;
            this.airborneTicks = 0;
            if (!this.method_37908().field_9236 && this.groundedTicks > TAKEOFF_GROUND_TICKS) {
                this.groundedTicks = 0;
                this.method_18799(this.method_18798().method_1031(0.0D, TAKEOFF_IMPULSE, 0.0D));
                this.field_6007 = true;
            }
            return;
        }

        this.airborneTicks++;
        this.groundedTicks = 0;
        this.updateGlideState();
    }

    private void updateGlideState() {
        boolean descending = this.method_18798().field_1351 < -GLIDE_DESCENT_SPEED;
        this.descendingTicks = descending
            ? Math.min(GLIDE_STATE_HYSTERESIS_TICKS, this.descendingTicks + 1)
            : Math.max(0, this.descendingTicks - 1);

        if (this.descendingTicks >= GLIDE_STATE_HYSTERESIS_TICKS) {
            this.gliding = true;
        } else if (this.descendingTicks == 0) {
            this.gliding = false;
        }
    }

    /** True once the dragon has been off the ground for more than FLIGHT_STATE_HYSTERESIS_TICKS ticks. */
    public boolean isAirborne() {
        return this.airborneTicks > FLIGHT_STATE_HYSTERESIS_TICKS;
    }

    private void updateFlightPitch() {
        if (!this.isAirborne()) {
            this.smoothedForwardSpeed = 0.0D;
            this.smoothedClimbSpeed = 0.0D;
            this.field_6011.method_12778(ROOT_PITCH, 0.0F);
            return;
        }

        double horizontalSpeed = Math.sqrt(
                class_3532.method_33723(this.method_23317() - this.field_6014)
                        + class_3532.method_33723(this.method_23321() - this.field_5969)
        );
        double verticalSpeed = this.method_23318() - this.field_6036;
        this.smoothedForwardSpeed = class_3532.method_16436(FLIGHT_PATH_SMOOTHING, this.smoothedForwardSpeed, horizontalSpeed);
        this.smoothedClimbSpeed = class_3532.method_16436(FLIGHT_PATH_SMOOTHING, this.smoothedClimbSpeed, verticalSpeed);

        double targetPitch = Math.toDegrees(Math.atan2(
                this.smoothedClimbSpeed,
                Math.max(this.smoothedForwardSpeed, MIN_FORWARD_SPEED)
        ));

        // Derive signed pitch from movement, clamp it to the intended
        // body-banking range, and smooth the replicated output.
        targetPitch = class_3532.method_15350(
                targetPitch,
                -MAX_PITCH_DEGREES,
                MAX_PITCH_DEGREES
        );

        float nextPitch = class_3532.method_16439(
                PITCH_SMOOTHING,
                this.field_6011.method_12789(ROOT_PITCH),
                (float) targetPitch
        );

        if (Math.abs(nextPitch) < 0.05F) {
                nextPitch = 0.0F;
        }
        this.field_6011.method_12778(ROOT_PITCH, nextPitch);
    }

    @Override
    public float getMultipartRootPitchDegrees() {
        return this.field_6011.method_12789(ROOT_PITCH);
    }

    @Override
    protected class_1408 method_5965(class_1937 level) {
        return new class_1409(this, level);
    }

    @Override
    public boolean method_6101() {
        return false;
    }

    @Override
    public boolean method_5747(float distance, float damageMultiplier, class_1282 source) {
        return false;
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Right-clicking an unridden dragon mounts it, unless the player is sneaking.
        if (!this.method_5782() && !player.method_21823() && !this.method_37908().field_9236) {
            player.method_5804(this);
            return class_1269.field_5812;
        }

        return class_1269.method_29236(this.method_37908().field_9236);
    }

    @Override
    protected boolean method_5818(class_1297 passenger) {
        // One seat is enough for a simple mount example.
        return this.method_5685().isEmpty();
    }

    @Override
    protected void method_5865(class_1297 passenger, class_1297.class_4738 positionUpdater) {
        if (!this.method_5626(passenger)) {
            return;
        }

        class_243 seat = this.seatPosition();
        // Offset by the passenger's own attachment point so its body lands on the seat.
        class_243 seatedBody = passenger.method_55668(this);
        positionUpdater.accept(
            passenger,
            seat.field_1352 - seatedBody.field_1352,
            seat.field_1351 - seatedBody.field_1351,
            seat.field_1350 - seatedBody.field_1350
        );
    }

    private class_243 seatPosition() {
        class_243 fallback = this.method_19538().method_1031(0.0D, 1.32D, 0.0D);
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(this)) {
            if (!BONE_BODY.equals(state.part().getTrackedBoneName())) {
                continue;
            }

            class_243 seat = state.pose().withLocalOffset(0.0D, RIDER_SEAT_HEIGHT, RIDER_SEAT_FORWARD).position();
            return seat.method_1025(this.method_19538()) > MAX_SEAT_DRIFT_SQUARED
                    ? fallback
                    : seat;
        }

        return fallback;
    }

    @Override
    public class_243 method_24829(class_1309 passenger) {
        // Dismount just above the seat.
        return this.seatPosition().method_1031(0.0D, DISMOUNT_CLEARANCE, 0.0D);
    }

    @Override
    public ChaosRetainedEntityPose currentPose() {
        if (this.isAirborne()) {
            return this.gliding ? GLIDE : FLY;
        }

        return this.method_18798().method_37268() > GROUND_MOVE_THRESHOLD ? WALK : IDLE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller plays whichever clip the retained pose names.
        controllers.add(
                new AnimationController<DragonMobExample>(this, 5, this::flightAnimation)
                        .priority(0)
                        .blendMode(AnimationPlaybackController.BlendMode.AVERAGE)
        );
    }

    private PlayState flightAnimation(AnimationState<DragonMobExample> state) {
        // One layer covers flight, glide, walk and idle.
        return state.setAndContinue(this.currentPose().clip());
    }

    @Override
    public void registerMultipartParts(GeoMultipartPartRegistrar registrar) {
        // Track each body region as its own part so attacks can hit the head, wings, tail, or legs independently.
        for (String trackedBone : TRACKED_BONES) {
            registrar.track(trackedBone);
        }
    }

    @Override
    public class_2960 getMultipartModelResource() {
        return DragonMobModelExample.MODEL;
    }

    @Override
    public class_2960 getMultipartAnimationResource() {
        // Use the same animation file that drives the body.
        return DragonMobModelExample.ANIMATION;
    }

    @Override
    public GeoMultipartPushBehaviour getMultipartPushBehaviour(GeoEntityPart<?> part, class_1297 collider) {
        // Leave collision response neutral so the demo shows raw collider placement without extra entity or block shoving.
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
    public boolean canMultipartPartCollideWith(GeoEntityPart<?> part, class_1297 otherEntity) {
        // Most animated entities want to ignore their own passengers.
        // This keeps riders from getting shoved around by moving colliders they are already sitting on.
        return !this.method_5626(otherEntity);
    }

    @Override
    public boolean damageMultipartPart(GeoEntityPart<?> part, class_1282 source, float damage) {
        // Apply a simple multiplier based on the body region that was hit.
        return this.method_5643(source, damage * damageMultiplier(part.getTrackedBoneName()));
    }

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
        // Distinct debug colors make overlapping voxel hitboxes readable while tuning the rig locally.
        return debugColor(trackedBoneName);
    }

    private static int debugColor(String trackedBoneName) {
        return switch (trackedBoneName) {
            case BONE_BODY -> 0xFF4884C4;
            case BONE_HEAD -> 0xFFFF3030;
            case BONE_NECK -> 0xFFFF9A30;
            case BONE_TAIL_BASE, BONE_TAIL_TIP -> 0xFFD68E2C;
            case BONE_WING_LEFT_INNER, BONE_WING_RIGHT_INNER -> 0xFF44C46A;
            case BONE_WING_LEFT_OUTER, BONE_WING_RIGHT_OUTER -> 0xFF2FA8C4;
            case BONE_WING_LEFT_TIP, BONE_WING_RIGHT_TIP -> 0xFF9A5AD8;
            default -> 0xFFB0B0B0;
        };
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    @Override
    public boolean shouldRenderRootDebugHitbox() {
        // Only the part hitboxes are drawn in debug view.
        return false;
    }

    @Override
    public boolean method_5974(double distance) {
        return false;
    }

}
