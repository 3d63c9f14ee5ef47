package dev.fentanix.chaoslib.common.api.example.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Demo flight behaviour for the large example dragon: it follows a slowly turning heading,
 * cruises at a random altitude above the ground, occasionally adjusts elevation or flips its
 * turn direction, and after a while drops to a low landing altitude.
 */
public class DragonCruiseGoal extends Goal {
	private static final double LEG_LENGTH = 40.0D;
	private static final double ARRIVAL_DISTANCE = 12.0D;
	private static final double MAX_APPROACH_SLOPE = 0.22D;
	private static final double MIN_CRUISE_ALTITUDE = 16.0D;
	private static final double MAX_CRUISE_ALTITUDE = 40.0D;
	private static final double LANDING_ALTITUDE = 1.5D;
	private static final double TURN_RATE_DEGREES = 1.1D;
	private static final int MIN_IN_AIR_TICKS = 700;
	private static final int IN_AIR_JITTER_TICKS = 500;
	private static final int MIN_TURN_HOLD_TICKS = 160;
	private static final int TURN_HOLD_JITTER_TICKS = 240;
	private static final int MIN_ALTITUDE_HOLD_TICKS = 500;
	private static final int ALTITUDE_HOLD_JITTER_TICKS = 500;
	private static final double ALTITUDE_STEP = 8.0D;

	private final DragonMobExample dragon;
	private double heading;
	private double turnDirection = 1.0D;
	private double cruiseAltitude;
	private Vec3 waypoint = Vec3.ZERO;
	private int inAirTicks;
	private int turnHoldTicks;
	private int altitudeHoldTicks;
	private boolean landing;

	public DragonCruiseGoal(DragonMobExample dragon) {
		this.dragon = dragon;
		// Only MOVE is claimed, so look goals can run at the same time as the cruise.
		setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		// Both conditions follow the dragon's airborne streak; once it lands for a tick, the goal
		// stops and the next flight starts from a fresh heading.
		return dragon.isAirborne();
	}

	@Override
	public boolean canContinueToUse() {
		return dragon.isAirborne();
	}

	@Override
	public void start() {
		heading = Math.toRadians(dragon.getYRot());
		turnDirection = dragon.getRandom().nextBoolean() ? 1.0D : -1.0D;
		// Picks a starting altitude in [16, 40) blocks above the ground.
		cruiseAltitude = Mth.lerp(dragon.getRandom().nextDouble(), MIN_CRUISE_ALTITUDE, MAX_CRUISE_ALTITUDE);
		turnHoldTicks = rollTurnHold();
		altitudeHoldTicks = rollAltitudeHold();
		inAirTicks = 0;
		landing = false;
		waypoint = nextWaypoint();
	}

	@Override
	public void stop() {
		landing = false;
		inAirTicks = 0;
	}

	@Override
	public void tick() {
		inAirTicks++;
		updateTurn();
		updateAltitude();
		if (dragon.position().distanceTo(waypoint) < ARRIVAL_DISTANCE) {
			waypoint = nextWaypoint();
		} else {
			waypoint = steerWaypoint();
		}
		dragon.getMoveControl().setWantedPosition(waypoint.x, waypoint.y, waypoint.z, 1.0D);
	}

	/**
	 * After each hold period, rolls a new hold and flips the turn direction with a one in three
	 * chance, so the dragon alternates between wide left and right turns.
	 */
	private void updateTurn() {
		// Counts down before testing, so a hold of N ends on the Nth call.
		if (--turnHoldTicks > 0) {
			return;
		}
		turnHoldTicks = rollTurnHold();
		turnDirection = dragon.getRandom().nextInt(3) == 0 ? -turnDirection : turnDirection;
	}

	/**
	 * Occasionally changes cruising height within the allowed band and, once the dragon has been
	 * in the air long enough, switches to the landing altitude.
	 */
	private void updateAltitude() {
		if (landing) {
			return;
		}
		// The jitter is rolled again on every tick. Landing therefore never starts before 701 air
		// ticks and always starts by tick 1200 (700 + 499 < 1200).
		if (inAirTicks > MIN_IN_AIR_TICKS + dragon.getRandom().nextInt(IN_AIR_JITTER_TICKS)) {
			landing = true;
			return;
		}
		if (--altitudeHoldTicks > 0) {
			return;
		}
		altitudeHoldTicks = rollAltitudeHold();
		// The step is uniform in [-8, 8) blocks before clamping to the cruise band.
		double step = (dragon.getRandom().nextDouble() * 2.0D - 1.0D) * ALTITUDE_STEP;
		cruiseAltitude = Mth.clamp(cruiseAltitude + step, MIN_CRUISE_ALTITUDE, MAX_CRUISE_ALTITUDE);
	}

	/** Turns the heading by a larger step and places the next flight target along it. */
	private Vec3 nextWaypoint() {
		// 12 × 1.1 = 13.2 degrees here, plus the 1.1 that steerWaypoint adds, gives a 14.3 degree
		// turn on arrival.
		heading += Math.toRadians(TURN_RATE_DEGREES * turnDirection * 12.0D);
		return steerWaypoint();
	}

	/** Target one leg ahead on the current heading, with its height clamped to a gradual slope. */
	private Vec3 steerWaypoint() {
		// Every call turns the heading, and tick calls this once per tick, so a full circle takes
		// about 327 ticks (360 / 1.1).
		heading += Math.toRadians(TURN_RATE_DEGREES * turnDirection);
		Vec3 position = dragon.position();
		// Minecraft yaw faces (-sin, +cos) in x/z, so the target lies along the dragon's facing
		// heading.
		double x = position.x - Math.sin(heading) * LEG_LENGTH;
		double z = position.z + Math.cos(heading) * LEG_LENGTH;
		double ground = groundHeight(x, z);
		double wanted = ground + (landing ? LANDING_ALTITUDE : cruiseAltitude);
		// Each leg may rise or fall by at most 40 × 0.22 = 8.8 blocks from the current height.
		double reachable = Mth.clamp(wanted, position.y - LEG_LENGTH * MAX_APPROACH_SLOPE,
				position.y + LEG_LENGTH * MAX_APPROACH_SLOPE);
		return new Vec3(x, reachable, z);
	}

	private int rollTurnHold() {
		return MIN_TURN_HOLD_TICKS + dragon.getRandom().nextInt(TURN_HOLD_JITTER_TICKS);
	}

	private int rollAltitudeHold() {
		return MIN_ALTITUDE_HOLD_TICKS + dragon.getRandom().nextInt(ALTITUDE_HOLD_JITTER_TICKS);
	}

	private double groundHeight(double x, double z) {
		// The heightmap reads only x and z, so the y given here has no effect.
		BlockPos column = BlockPos.containing(x, dragon.getY(), z);
		return dragon.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).getY();
	}
}
