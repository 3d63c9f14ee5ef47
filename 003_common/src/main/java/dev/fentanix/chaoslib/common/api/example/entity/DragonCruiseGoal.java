/*
 * Steers an airborne dragon each tick by aiming its move control at a waypoint 40 blocks out along
 * a slowly rotating heading. Random hold timers decide when the turn direction may flip and when
 * the cruise altitude drifts. After enough ticks aloft the goal latches into landing and aims 1.5
 * blocks above the ground. Each waypoint's height is passed through Mth.m_14008_ with a band
 * around the dragon's current height, so climbs and descents stay gradual.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Applies the glide model: gentle heading changes, slow altitude drift, then landing.
 */
public class DragonCruiseGoal extends Goal {
    private static final double LEG_LENGTH = 40.0;
    private static final double ARRIVAL_DISTANCE = 12.0;
    /**
     * Multiplied by LEG_LENGTH, this sets the height band for each waypoint: 40 * 0.22 = 8.8
     * blocks below or above the dragon.
     */
    private static final double MAX_APPROACH_SLOPE = 0.22;
    private static final double MIN_CRUISE_ALTITUDE = 16.0;
    private static final double MAX_CRUISE_ALTITUDE = 40.0;
    private static final double LANDING_ALTITUDE = 1.5;
    private static final double TURN_RATE_DEGREES = 1.1;
    private static final int MIN_IN_AIR_TICKS = 700;
    private static final int IN_AIR_JITTER_TICKS = 500;
    private static final int MIN_TURN_HOLD_TICKS = 160;
    private static final int TURN_HOLD_JITTER_TICKS = 240;
    private static final int MIN_ALTITUDE_HOLD_TICKS = 500;
    private static final int ALTITUDE_HOLD_JITTER_TICKS = 500;
    private static final double ALTITUDE_STEP = 8.0;

    private final DragonMobExample dragon;
    private double heading;
    private double turnDirection = 1.0;
    private double cruiseAltitude;
    private Vec3 waypoint = Vec3.f_82478_;
    private int inAirTicks;
    private int turnHoldTicks;
    private int altitudeHoldTicks;
    private boolean landing;

    public DragonCruiseGoal(final DragonMobExample dragon) {
        this.dragon = dragon;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return this.dragon.isAirborne();
    }

    @Override
    public boolean m_8045_() {
        return this.dragon.isAirborne();
    }

    @Override
    public void m_8056_() {
        // Starts from the dragon's m_146908_() value, converted from degrees to radians so
        // steerWaypoint can use it with sin and cos.
        this.heading = Math.toRadians(this.dragon.m_146908_());
        this.turnDirection = this.dragon.m_217043_().m_188499_() ? 1.0 : -1.0;
        this.cruiseAltitude = Mth.m_14139_(this.dragon.m_217043_().m_188500_(), MIN_CRUISE_ALTITUDE, MAX_CRUISE_ALTITUDE);
        this.turnHoldTicks = this.rollTurnHold();
        this.altitudeHoldTicks = this.rollAltitudeHold();
        this.inAirTicks = 0;
        this.landing = false;
        this.waypoint = this.nextWaypoint();
    }

    @Override
    public void m_8041_() {
        this.landing = false;
        this.inAirTicks = 0;
    }

    @Override
    public void m_8037_() {
        // Turn and altitude state are updated before the waypoint is recomputed, so a flip or a
        // newly latched landing shapes this tick's target.
        this.inAirTicks++;
        this.updateTurn();
        this.updateAltitude();

        if (this.dragon.m_20182_().m_82554_(this.waypoint) < ARRIVAL_DISTANCE) {
            this.waypoint = this.nextWaypoint();
        } else {
            this.waypoint = this.steerWaypoint();
        }

        this.dragon.m_21566_().m_6849_(this.waypoint.f_82479_, this.waypoint.f_82480_, this.waypoint.f_82481_, 1.0);
    }

    private void updateTurn() {
        if (--this.turnHoldTicks > 0) {
            return;
        }
        this.turnHoldTicks = this.rollTurnHold();
        // When a hold expires, the direction flips only if m_188503_(3) returns 0; otherwise the
        // turn keeps its way for another 160 plus jitter ticks.
        this.turnDirection = this.dragon.m_217043_().m_188503_(3) == 0 ? -this.turnDirection : this.turnDirection;
    }

    private void updateAltitude() {
        if (this.landing) {
            return;
        }
        // The jitter is drawn again on every tick, so past 700 ticks each tick gets a fresh chance
        // to latch landing, which only m_8041_ or m_8056_ clears.
        if (this.inAirTicks > MIN_IN_AIR_TICKS + this.dragon.m_217043_().m_188503_(IN_AIR_JITTER_TICKS)) {
            this.landing = true;
            return;
        }
        if (--this.altitudeHoldTicks > 0) {
            return;
        }
        this.altitudeHoldTicks = this.rollAltitudeHold();
        // Maps the random value to a signed step: 0 gives -8, 0.5 gives 0 and 1 gives +8 blocks.
        final double step = (this.dragon.m_217043_().m_188500_() * 2.0 - 1.0) * ALTITUDE_STEP;
        this.cruiseAltitude = Mth.m_14008_(this.cruiseAltitude + step, MIN_CRUISE_ALTITUDE, MAX_CRUISE_ALTITUDE);
    }

    private Vec3 nextWaypoint() {
        // Reaching a waypoint swings the heading by 1.1 * 12 = 13.2 degrees, and steerWaypoint
        // adds 1.1 more, so the heading moves 14.3 degrees that tick.
        this.heading += Math.toRadians(TURN_RATE_DEGREES * this.turnDirection * ARRIVAL_DISTANCE);
        return this.steerWaypoint();
    }

    private Vec3 steerWaypoint() {
        this.heading += Math.toRadians(TURN_RATE_DEGREES * this.turnDirection);
        final Vec3 position = this.dragon.m_20182_();
        // The waypoint always sits 40 blocks away horizontally; a heading of 0 puts it along +z,
        // and a small positive heading shifts it toward -x.
        final double x = position.f_82479_ - Math.sin(this.heading) * LEG_LENGTH;
        final double z = position.f_82481_ + Math.cos(this.heading) * LEG_LENGTH;
        final double ground = this.groundHeight(x, z);
        final double wanted = ground + (this.landing ? LANDING_ALTITUDE : this.cruiseAltitude);
        // Example: a dragon at y 100 over ground at 60 with cruise 30 wants 90, and the bounds
        // passed are 91.2 and 108.8.
        final double reachable = Mth.m_14008_(wanted, position.f_82480_ - LEG_LENGTH * MAX_APPROACH_SLOPE, position.f_82480_ + LEG_LENGTH * MAX_APPROACH_SLOPE);
        return new Vec3(x, reachable, z);
    }

    private int rollTurnHold() {
        return MIN_TURN_HOLD_TICKS + this.dragon.m_217043_().m_188503_(TURN_HOLD_JITTER_TICKS);
    }

    private int rollAltitudeHold() {
        return MIN_ALTITUDE_HOLD_TICKS + this.dragon.m_217043_().m_188503_(ALTITUDE_HOLD_JITTER_TICKS);
    }

    private double groundHeight(final double x, final double z) {
        final BlockPos column = BlockPos.m_274561_(x, this.dragon.m_20186_(), z);
        // The MOTION_BLOCKING_NO_LEAVES heightmap means tree canopies are not taken as ground.
        return this.dragon.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).m_123342_();
    }
}
