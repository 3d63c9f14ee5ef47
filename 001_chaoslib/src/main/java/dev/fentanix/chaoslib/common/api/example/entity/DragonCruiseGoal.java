package dev.fentanix.chaoslib.common.api.example.entity;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3532;

public class DragonCruiseGoal extends class_1352 {
    private static final double LEG_LENGTH = 40.0D;
    private static final double ARRIVAL_DISTANCE = 12.0D;
    private static final double MAX_APPROACH_SLOPE = 0.22D;
    private static final double MIN_CRUISE_ALTITUDE = 16.0D;
    private static final double MAX_CRUISE_ALTITUDE = 40.0D;
    private static final double LANDING_ALTITUDE = 1.5D;

    // The dragon does not orbit a fixed block: it flies legs of LEG_LENGTH along a heading that
    // constantly bends by TURN_RATE_DEGREES, so the flight path is a continuous sweeping curve
    // aimed a fixed distance ahead of the dragon.
    // How sharply the heading bends. Small values keep the curve gradual, so it reads as
    // gliding rather than a series of sharp angles.
    private static final double TURN_RATE_DEGREES = 1.1D;

    // Once the dragon has cruised MIN_IN_AIR_TICKS, the per-tick chance of wrapping up the flight
    // starts at 0 and rises to 1 over the next IN_AIR_JITTER_TICKS, so the longer it stays up the
    // likelier it is to come down.
    private static final int MIN_IN_AIR_TICKS = 700;
    private static final int IN_AIR_JITTER_TICKS = 500;

    // Every turn holds for at least a few seconds before it may bend the other way, so the heading
    // turns wide, unhurried arcs instead of changing direction an instant after it starts.
    private static final int MIN_TURN_HOLD_TICKS = 160;
    private static final int TURN_HOLD_JITTER_TICKS = 240;

    // The cruise altitude shifts by up to ALTITUDE_STEP, kept within MIN_CRUISE_ALTITUDE..MAX_CRUISE_ALTITUDE,
    // only every MIN_ALTITUDE_HOLD_TICKS plus up to ALTITUDE_HOLD_JITTER_TICKS. That keeps the glide
    // a curve that swells and settles instead of flapping up and down like a jump-hop.
    private static final int MIN_ALTITUDE_HOLD_TICKS = 500;
    private static final int ALTITUDE_HOLD_JITTER_TICKS = 500;
    private static final double ALTITUDE_STEP = 8.0D;

    private final DragonMobExample dragon;
    private double heading;
    private double turnDirection = 1.0D;
    private double cruiseAltitude;
    private class_243 waypoint = class_243.field_1353;
    private int inAirTicks;
    private int turnHoldTicks;
    private int altitudeHoldTicks;
    private boolean landing;

    public DragonCruiseGoal(DragonMobExample dragon) {
        this.dragon = dragon;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    /**
     * The goal starts and keeps running exactly while the dragon reports airborne. Landing
     * therefore ends it through isAirborne, and method_6270 then resets it.
     */
    @Override
    public boolean method_6264() {
        return this.dragon.isAirborne();
    }

    @Override
    public boolean method_6266() {
        return this.dragon.isAirborne();
    }

    @Override
    public void method_6269() {
        this.heading = Math.toRadians(this.dragon.method_36454());
        this.turnDirection = this.dragon.method_59922().method_43056() ? 1.0D : -1.0D;
        // Each flight starts at a random altitude between 16 and 40 blocks above the terrain.
        this.cruiseAltitude = class_3532.method_16436(this.dragon.method_59922().method_43058(), MIN_CRUISE_ALTITUDE, MAX_CRUISE_ALTITUDE);
        this.turnHoldTicks = nextTurnHoldTicks();
        this.altitudeHoldTicks = nextAltitudeHoldTicks();
        this.inAirTicks = 0;
        this.landing = false;
        this.waypoint = this.nextWaypoint();
    }

    @Override
    public void method_6270() {
        // Once grounded, do not carry stale airborne state into the next flight.
        this.landing = false;
        this.inAirTicks = 0;
    }

    @Override
    public void method_6268() {
        this.inAirTicks++;
        this.updateTurn();
        this.updateAltitude();

        if (this.dragon.method_19538().method_1022(this.waypoint) < ARRIVAL_DISTANCE) {
            this.waypoint = this.nextWaypoint();
        } else {
            this.waypoint = this.steerWaypoint();
        }

        // The target is recomputed every tick, so it always sits LEG_LENGTH ahead along the
        // current heading.
        this.dragon.method_5962().method_6239(this.waypoint.field_1352, this.waypoint.field_1351, this.waypoint.field_1350, 1.0D);
    }

    private void updateTurn() {
        // This counts down from a value in 160..399. Only when it reaches zero does the turn
        // direction get a chance to change.
        if (--this.turnHoldTicks > 0) {
            return;
        }

        // The arc held for long enough; occasionally bend the other way, otherwise keep turning
        // the same way until the next roll gets another chance.
        this.turnHoldTicks = this.nextTurnHoldTicks();
        // A roll of 0 out of 3 reverses the turn. Any other roll holds the same direction for
        // another interval.
        this.turnDirection = this.dragon.method_59922().method_43048(3) == 0 ? -this.turnDirection : this.turnDirection;
    }

    private void updateAltitude() {
        // Once landing has begun it stays committed.
        if (this.landing) {
            return;
        }

        // Past MIN_IN_AIR_TICKS the chance of landing climbs linearly each tick, reaching certainty
        // at MIN_IN_AIR_TICKS + IN_AIR_JITTER_TICKS.
        if (this.inAirTicks > MIN_IN_AIR_TICKS + this.dragon.method_59922().method_43048(IN_AIR_JITTER_TICKS)) {
            // The threshold is re-rolled every tick as 700 plus a value below 500. From tick 1200
            // on, inAirTicks always beats it.
            this.landing = true;
            return;
        }

        // Altitude shifts wait 500..999 ticks, and each moves the target by at most 8 blocks
        // either way. For example, 36 plus 7 clamps to 40.
        if (--this.altitudeHoldTicks > 0) {
            return;
        }

        this.altitudeHoldTicks = this.nextAltitudeHoldTicks();
        // Shift the cruise altitude by a random amount of up to ALTITUDE_STEP either way,
        // kept within the cruise band.
        double toward = (this.dragon.method_59922().method_43058() * 2.0D - 1.0D) * ALTITUDE_STEP;
        this.cruiseAltitude = class_3532.method_15350(this.cruiseAltitude + toward, MIN_CRUISE_ALTITUDE, MAX_CRUISE_ALTITUDE);
    }

    /**
     * With ARRIVAL_DISTANCE at 12, a fresh leg swings the heading by 13.2 degrees. steerWaypoint
     * then adds another 1.1.
     */
    private class_243 nextWaypoint() {
        // Each fresh leg sweeps the heading further in the current turn direction, sending the
        // dragon a little off course so repeated legs trace one continuous curve.
        this.heading += Math.toRadians(TURN_RATE_DEGREES * this.turnDirection * ARRIVAL_DISTANCE);
        return this.steerWaypoint();
    }

    private class_243 steerWaypoint() {
        // Advance the heading by TURN_RATE_DEGREES every flight tick.
        this.heading += Math.toRadians(TURN_RATE_DEGREES * this.turnDirection);

        // At 1.1 degrees per tick, the heading completes a full circle in about 327 ticks if the
        // turn direction never flips.
        class_243 position = this.dragon.method_19538();
        // A heading of 0 places the target 40 blocks along +Z. The minus sign on the X term
        // matches the entity yaw the heading was seeded from.
        double targetX = position.field_1352 - Math.sin(this.heading) * LEG_LENGTH;
        double targetZ = position.field_1350 + Math.cos(this.heading) * LEG_LENGTH;
        double terrainY = this.groundHeight(targetX, targetZ);
        // Aim the cruise altitude above the terrain under the target, or just above it when landing.
        double targetY = terrainY + (this.landing ? LANDING_ALTITUDE : this.cruiseAltitude);

        // Limit the climb or dive toward the target to MAX_APPROACH_SLOPE over one leg, so the
        // per-tick speed - and so the commanded pitch - does not spike.
        double maxStep = LEG_LENGTH * MAX_APPROACH_SLOPE;
        // 40 * 0.22 = 8.8, so even over a cliff the target is at most 8.8 blocks above or below
        // the dragon this tick.
        double y = class_3532.method_15350(targetY, position.field_1351 - maxStep, position.field_1351 + maxStep);

        return new class_243(targetX, y, targetZ);
    }

    // Every re-roll adds a fresh uniform jitter on top of these floors, so the next turn / altitude
    // shift usually lands at a different interval: there is never one fixed delay between them, just
    // the floor plus up-to-JITTER of variable wobble around it.
    private int nextTurnHoldTicks() {
        return MIN_TURN_HOLD_TICKS + this.dragon.method_59922().method_43048(TURN_HOLD_JITTER_TICKS);
    }

    private int nextAltitudeHoldTicks() {
        return MIN_ALTITUDE_HOLD_TICKS + this.dragon.method_59922().method_43048(ALTITUDE_HOLD_JITTER_TICKS);
    }

    private double groundHeight(double x, double z) {
        class_2338 columnPosition = class_2338.method_49637(x, this.dragon.method_23318(), z);
        return this.dragon.method_37908()
                .method_8598(class_2902.class_2903.field_13203, columnPosition)
                .method_10264();
    }
}
