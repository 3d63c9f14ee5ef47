/*
 * Answers Molang query paths and query calls from either a live entity or an Access object that
 * supplies values directly. getQueryValue picks one of two fixed switch tables: the Access table
 * when an Access is present, otherwise the entity table, which checks the entity's runtime type
 * for each path. Paths a table does not know, and paths the entity's type cannot answer, give
 * null, while most boolean type checks give false. Query calls with arguments work only for
 * entity-backed providers. Small static helpers turn velocities, yaws and target offsets into the
 * numbers, booleans and x/y/z objects the runtime expects.
 */
package dev.fentanix.chaoslib.common.molang.query.entity;

import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.molang.MolangQueryProvider;
import dev.fentanix.chaoslib.common.molang.MolangRuntime;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1472;
import net.minecraft.class_1548;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5146;
import net.minecraft.class_5354;
import net.minecraft.class_5762;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8046;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

public final class MolangEntityQueryProvider<T extends class_1297> implements MolangQueryProvider {
	/**
	 * Null when the Access constructor is used, which makes callQuery return null for every name.
	 */
	private final T entity;
	/**
	 * When set, isMoving uses its answer instead of measuring velocity.
	 */
	@Nullable
	private final AnimationState<?> animationState;
	/**
	 * Non-null only for the Access constructor, and then it wins over entity in getQueryValue.
	 */
	@Nullable
	private final Access access;

	/**
	 * Every method has a neutral default of zero, false, zero vector or null, so an implementer
	 * overrides only the values it can supply and the rest read as idle.
	 */
	public interface Access {
		default double getHealth() {
			return 0.0;
		}

		default int getHurtTime() {
			return 0;
		}

		default int getDeathTime() {
			return 0;
		}

		default int getInvulnerableTicks() {
			return 0;
		}

		default boolean isAlive() {
			return false;
		}

		default boolean isBaby() {
			return false;
		}

		default boolean isInvisible() {
			return false;
		}

		default boolean isOnFire() {
			return false;
		}

		default int getFireTicks() {
			return 0;
		}

		default boolean isOnGround() {
			return false;
		}

		default boolean isSneaking() {
			return false;
		}

		default boolean isSprinting() {
			return false;
		}

		default boolean isSwimming() {
			return false;
		}

		default boolean isSilent() {
			return false;
		}

		default boolean isGliding() {
			return false;
		}

		default boolean isClimbing() {
			return false;
		}

		default class_243 getVelocity() {
			return class_243.field_1353;
		}

		default double getX() {
			return 0.0;
		}

		default double getY() {
			return 0.0;
		}

		default double getZ() {
			return 0.0;
		}

		default double getPrevX() {
			return 0.0;
		}

		default double getPrevY() {
			return 0.0;
		}

		default double getPrevZ() {
			return 0.0;
		}

		default float getYaw() {
			return 0.0F;
		}

		default float getPitch() {
			return 0.0F;
		}

		default float getPrevYaw() {
			return 0.0F;
		}

		default float getBodyYaw() {
			return 0.0F;
		}

		default float getHeadYaw() {
			return 0.0F;
		}

		default boolean canBreatheInWater() {
			return false;
		}

		default boolean hasHeadGear() {
			return false;
		}

		default boolean isCharged() {
			return false;
		}

		default boolean isIgnited() {
			return false;
		}

		default boolean isPlayingDead() {
			return false;
		}

		default boolean isSheared() {
			return false;
		}

		default boolean isTamed() {
			return false;
		}

		default boolean isSitting() {
			return false;
		}

		default boolean isInLove() {
			return false;
		}

		default boolean isCritical() {
			return false;
		}

		/**
		 * Null means no trade tier, which makes both query.trade_tier and query.max_trade_tier
		 * return null. It is called twice per query, so it should return the same value each time.
		 */
		default Integer getTradeTier() {
			return null;
		}
	}

	/**
	 * Leaves access null so queries are answered from the entity's own state.
	 */
	public MolangEntityQueryProvider(T entity, @Nullable AnimationState<?> animationState) {
		this.entity = entity;
		this.animationState = animationState;
		this.access = null;
	}

	/**
	 * Leaves entity null, so only getQueryValue answers anything and callQuery always returns
	 * null.
	 */
	public MolangEntityQueryProvider(Access access, @Nullable AnimationState<?> animationState) {
		this.entity = null;
		this.animationState = animationState;
		this.access = access;
	}

	/**
	 * A null return tells the runtime this provider does not answer the path.
	 */
	@Override
	@Nullable
	public MolangRuntime.MolangValue getQueryValue(String normalizedPath) {
		return this.access != null ? this.getSyntheticQueryValue(normalizedPath) : this.getEntityQueryValue(normalizedPath);
	}

	/**
	 * Only reached when access is non-null, so the dereferences below cannot see null. Unlike the
	 * entity table it never returns null for a type mismatch, only for unknown paths or a missing
	 * trade tier.
	 */
	@Nullable
	private MolangRuntime.MolangValue getSyntheticQueryValue(String normalizedPath) {
		return switch (normalizedPath) {
			case "query.health" -> number(this.access.getHealth());
			case "query.hurt_time" -> number(this.access.getHurtTime());
			case "query.death_ticks" -> number(this.access.getDeathTime());
			case "query.invulnerable_ticks" -> number(this.access.getInvulnerableTicks());
			case "query.is_alive" -> bool(this.access.isAlive());
			case "query.is_baby" -> bool(this.access.isBaby());
			case "query.is_invisible" -> bool(this.access.isInvisible());
			case "query.is_on_fire", "query.is_onfire" -> bool(this.access.isOnFire());
			// Negative counts clamp to zero before dividing by 20, so 40 gives 2.0 and -5 gives
			// 0.0.
			case "query.on_fire_time" -> number(Math.max(0, this.access.getFireTicks()) / 20.0);
			case "query.is_on_ground" -> bool(this.access.isOnGround());
			case "query.is_sneaking" -> bool(this.access.isSneaking());
			case "query.is_sprinting" -> bool(this.access.isSprinting());
			case "query.is_swimming" -> bool(this.access.isSwimming());
			case "query.is_silent" -> bool(this.access.isSilent());
			case "query.is_gliding" -> bool(this.access.isGliding());
			case "query.can_climb", "query.is_wall_climbing" -> bool(this.access.isClimbing());
			// Both paths share one horizontal speed; a velocity of (0.3, y, 0.4) gives 0.5 * 20 =
			// 10.0.
			case "query.ground_speed", "query.modified_move_speed" -> number(horizontalSpeedPerSecond(this.access.getVelocity()));
			case "query.vertical_speed" -> number(this.access.getVelocity().field_1351 * 20.0);
			case "query.position" -> vec(this.access.getX(), this.access.getY(), this.access.getZ());
			// Each axis is current minus previous, so going from x 10.0 to 10.25 gives x 0.25.
			case "query.position_delta" -> vec(
				this.access.getX() - this.access.getPrevX(),
				this.access.getY() - this.access.getPrevY(),
				this.access.getZ() - this.access.getPrevZ()
			);
			case "query.body_y_rotation" -> number(this.access.getBodyYaw());
			// Body and head x rotation both report pitch here, since Access has no separate body
			// pitch.
			case "query.body_x_rotation" -> number(this.access.getPitch());
			case "query.head_y_rotation" -> number(this.access.getHeadYaw());
			case "query.head_x_rotation" -> number(this.access.getPitch());
			// The yaw difference is not wrapped, so a step from 359 to 1 gives (1 - 359) * 20 =
			// -7160 rather than a small positive rate.
			case "query.yaw_speed" -> number((this.access.getYaw() - this.access.getPrevYaw()) * 20.0);
			case "query.life_span" -> number(0.0);
			case "query.can_swim" -> bool(this.access.canBreatheInWater());
			case "query.has_head_gear" -> bool(this.access.hasHeadGear());
			case "query.is_powered", "query.is_charged" -> bool(this.access.isCharged());
			case "query.is_ignited" -> bool(this.access.isIgnited());
			case "query.is_playing_dead" -> bool(this.access.isPlayingDead());
			case "query.is_sheared" -> bool(this.access.isSheared());
			case "query.is_tamed" -> bool(this.access.isTamed());
			case "query.is_sitting" -> bool(this.access.isSitting());
			case "query.is_in_love" -> bool(this.access.isInLove());
			case "query.is_critical" -> bool(this.access.isCritical());
			// getTradeTier is read twice, once for the null check and once for the value.
			case "query.trade_tier" -> this.access.getTradeTier() == null ? null : number(this.access.getTradeTier());
			// The value is 5.0 whenever any tier is present, whatever that tier is.
			case "query.max_trade_tier" -> this.access.getTradeTier() == null ? null : number(5.0);
			default -> null;
		};
	}

	/**
	 * Answers from the wrapped entity, narrowing it to class_1309, class_1657 or class_1308 once
	 * up front so each case can test for null instead of repeating instanceof.
	 */
	@Nullable
	private MolangRuntime.MolangValue getEntityQueryValue(String normalizedPath) {
		// Guards the Access-built provider, where entity is null; every helper below calls
		// this.entity without checking, which is only sound because they are reached from here or
		// after callQuery's own check.
		if (this.entity == null) {
			return null;
		}

		class_1297 entity = this.entity;
		class_1309 livingEntity = entity instanceof class_1309 living ? living : null;
		class_1657 player = entity instanceof class_1657 playerEntity ? playerEntity : null;
		class_1308 mob = entity instanceof class_1308 mobEntity ? mobEntity : null;

		// Cases that need class_1309, class_1657 or class_1308 return null for other entities so a
		// script can tell "not supported" from false, while the instanceof-pattern cases below
		// return false instead.
		return switch (normalizedPath) {
			case "query.health" -> livingEntity == null ? null : number(livingEntity.method_6032());
			case "query.max_health" -> livingEntity == null ? null : number(livingEntity.method_6063());
			case "query.hurt_time" -> livingEntity == null ? null : number(livingEntity.field_6235);
			case "query.death_ticks" -> livingEntity == null ? null : number(livingEntity.field_6213);
			case "query.invulnerable_ticks" -> livingEntity == null ? null : number(livingEntity.field_6008);
			// Returns the raw method_29507 value, and query.is_angry below is true only when that
			// value is above zero.
			case "query.anger_level" -> entity instanceof class_5354 angerable ? number(angerable.method_29507()) : null;
			case "query.is_alive" -> bool(entity.method_5805());
			case "query.is_angry" -> bool(entity instanceof class_5354 angerable && angerable.method_29507() > 0);
			case "query.is_baby" -> livingEntity == null ? null : bool(livingEntity.method_6109());
			case "query.is_in_water" -> bool(entity.method_5799());
			case "query.is_in_water_or_rain" -> bool(entity.method_5721());
			case "query.is_in_contact_with_water" -> bool(entity.method_5637());
			case "query.is_in_lava" -> bool(entity.method_5771());
			case "query.is_invisible" -> bool(entity.method_5767());
			case "query.is_on_fire", "query.is_onfire" -> bool(entity.method_5809());
			// Same clamping and division by 20 as the Access table.
			case "query.on_fire_time" -> number(Math.max(0, entity.method_20802()) / 20.0);
			case "query.is_on_ground" -> bool(entity.method_24828());
			case "query.is_sneaking" -> bool(entity.method_5715());
			case "query.is_sprinting" -> bool(entity.method_5624());
			case "query.is_swimming" -> bool(entity.method_5681());
			case "query.is_silent" -> bool(entity.method_5701());
			// Inverts method_5869, so the result is true when that call returns false.
			case "query.is_breathing" -> livingEntity == null ? null : bool(!livingEntity.method_5869());
			case "query.is_fire_immune" -> bool(entity.method_5753());
			case "query.has_gravity" -> bool(!entity.method_5740());
			case "query.has_collision" -> bool(entity.method_30948());
			case "query.is_riding" -> bool(entity.method_5765());
			case "query.has_rider" -> bool(entity.method_5782());
			case "query.has_player_rider" -> bool(hasPlayerRider());
			case "query.has_target" -> mob == null ? null : bool(mob.method_5968() != null);
			// True when either method_6115 or method_6039 holds, so both paths share one answer.
			case "query.is_using_item", "query.blocking" -> livingEntity == null ? null : bool(livingEntity.method_6115() || livingEntity.method_6039());
			// Needs method_6115 to be true and the stack from method_6030 to carry the
			// class_9334.field_50075 component; short-circuiting skips the stack check when
			// method_6115 is false.
			case "query.is_eating" -> livingEntity == null ? null : bool(livingEntity.method_6115() && livingEntity.method_6030().method_57826(class_9334.field_50075));
			case "query.is_sleeping" -> livingEntity == null ? null : bool(livingEntity.method_6113());
			case "query.is_laying_down" -> livingEntity == null ? null : bool(livingEntity.method_6113());
			case "query.is_gliding" -> livingEntity == null ? null : bool(livingEntity.method_6128());
			// Combines method_5681 and method_24828 and is defined only for class_1657, so other
			// entities get null.
			case "query.is_crawling" -> player == null ? null : bool(player.method_5681() && player.method_24828());
			case "query.can_climb" -> livingEntity == null ? null : bool(livingEntity.method_6101());
			case "query.is_wall_climbing" -> livingEntity == null ? null : bool(livingEntity.method_6101());
			// True only off the ground with an upward y velocity above 0.01, so a y velocity of
			// 0.005 still reads false.
			case "query.is_jumping" -> livingEntity == null ? null : bool(!livingEntity.method_24828() && livingEntity.method_18798().field_1351 > 0.01);
			case "query.is_levitating" -> livingEntity == null ? null : bool(livingEntity.method_6059(class_1294.field_5902));
			case "query.is_local_player" -> player == null ? null : bool(player instanceof class_746);
			case "query.is_spectator" -> player == null ? null : bool(player.method_7325());
			case "query.is_moving" -> bool(this.isMoving());
			// These type checks return false rather than null when the entity is some other type.
			case "query.is_powered", "query.is_charged" -> bool(entity instanceof class_1548 creeper && creeper.method_6872());
			case "query.is_ignited" -> bool(entity instanceof class_1548 creeper && creeper.method_7000());
			case "query.is_critical" -> bool(entity instanceof class_1665 projectile && projectile.method_7443());
			case "query.is_in_love" -> bool(entity instanceof class_1429 animal && animal.method_6479());
			case "query.is_saddled" -> bool(entity instanceof class_5146 saddleable && saddleable.method_6725());
			case "query.is_tamed" -> bool(entity instanceof class_1321 tameable && tameable.method_6181());
			case "query.is_sitting" -> bool(entity instanceof class_1321 tameable && tameable.method_6172());
			case "query.is_sheared" -> bool(entity instanceof class_1472 sheep && sheep.method_6629());
			case "query.is_playing_dead" -> bool(entity instanceof class_5762 axolotl && axolotl.method_33226());
			// Checks method_7942 on both the method_6047 and method_6079 stacks and is true if
			// either passes.
			case "query.is_enchanted" -> livingEntity == null ? null : bool(livingEntity.method_6047().method_7942() || livingEntity.method_6079().method_7942());
			case "query.last_hit_by_player" -> livingEntity == null ? null : bool(livingEntity.method_6065() instanceof class_1657);
			case "query.ground_speed" -> number(horizontalSpeedPerSecond(entity.method_18798()));
			case "query.vertical_speed" -> number(entity.method_18798().field_1351 * 20.0);
			case "query.modified_move_speed" -> number(horizontalSpeedPerSecond(entity.method_18798()));
			case "query.modified_distance_moved" -> livingEntity == null ? null : number(livingEntity.field_5994);
			case "query.walk_distance" -> livingEntity == null ? null : number(livingEntity.field_5994);
			// Unlike the speed queries this returns an x/y/z object, built by movementDirection.
			case "query.movement_direction" -> movementDirection(entity.method_18798());
			case "query.position" -> vec(entity.method_23317(), entity.method_23318(), entity.method_23321());
			case "query.position_delta" -> vec(
					entity.method_23317() - entity.field_6014,
					entity.method_23318() - entity.field_6036,
					entity.method_23321() - entity.field_5969
				);
			// Three paths share one yaw-to-number mapping done by cardinalFacing.
			case "query.cardinal_facing", "query.cardinal_facing_2d", "query.cardinal_player_facing" ->
				number(cardinalFacing(entity.method_36454()));
			// Falls back to method_36454 for entities that are not class_1309, so this path never
			// returns null.
			case "query.body_y_rotation" -> number(livingEntity == null ? entity.method_36454() : livingEntity.field_6283);
			case "query.body_x_rotation" -> number(entity.method_36455());
			case "query.head_y_rotation" -> livingEntity == null ? null : number(livingEntity.field_6241);
			case "query.head_x_rotation" -> livingEntity == null ? null : number(livingEntity.method_36455());
			// Each of these three reads method_5968 twice, once to check for null and once to use
			// it.
			case "query.target_x_rotation" -> mob != null && mob.method_5968() != null ? number(angleToTargetPitch(entity, mob.method_5968())) : null;
			case "query.target_y_rotation" -> mob != null && mob.method_5968() != null ? number(angleToTargetYaw(entity, mob.method_5968())) : null;
			case "query.facing_target_to_range_attack" -> mob != null && mob.method_5968() != null ? bool(isFacingTarget(entity, mob.method_5968())) : null;
			case "query.eye_target_x_rotation" -> livingEntity == null ? null : number(entity.method_36455());
			case "query.eye_target_y_rotation" -> livingEntity == null ? null : number(entity.method_36454());
			case "query.ride_body_x_rotation" -> rideBodyXRotation();
			case "query.ride_body_y_rotation" -> rideBodyYRotation();
			case "query.ride_head_x_rotation" -> rideHeadXRotation();
			case "query.ride_head_y_rotation" -> rideHeadYRotation();
			case "query.rider_body_x_rotation" -> riderBodyXRotation();
			case "query.rider_body_y_rotation" -> riderBodyYRotation();
			case "query.rider_head_x_rotation" -> riderHeadXRotation();
			case "query.rider_head_y_rotation" -> riderHeadYRotation();
			// The raw difference is scaled by 20 without wrapping, as in the Access table.
			case "query.yaw_speed" -> number((entity.method_36454() - entity.field_5982) * 20.0);
			// field_6012 is divided by 20, so 100 gives 5.0.
			case "query.life_span" -> number(entity.field_6012 / 20.0);
			case "query.player_level" -> player == null ? null : number(player.field_7520);
			// model_scale and leashed_entity_count are fixed constants, not read from the entity.
			case "query.model_scale" -> number(1.0);
			case "query.has_owner" -> bool(entity instanceof class_8046 ownable && ownable.method_24921() != null);
			case "query.is_leashed" -> bool(entity instanceof class_1308 leashedMob && leashedMob.method_60953());
			case "query.leashed_entity_count" -> number(0.0);
			// The trade and variant queries are split into helpers because they branch on several
			// entity types.
			case "query.trade_tier" -> tradeTier();
			case "query.max_trade_tier" -> maxTradeTier();
			case "query.variant" -> variant();
			case "query.mark_variant" -> markVariant();
			// method_6094 is the source here, whereas the Access table answers the same path from
			// canBreatheInWater.
			case "query.can_swim" -> livingEntity == null ? null : bool(livingEntity.method_6094());
			case "query.has_head_gear" -> livingEntity == null ? null : bool(!livingEntity.method_6118(class_1304.field_6169).method_7960());
			default -> null;
		};
	}

	/**
	 * An entity with no passengers returns false, and the loop stops at the first class_1657.
	 */
	private boolean hasPlayerRider() {
		for (class_1297 passenger : this.entity.method_5685()) {
			if (passenger instanceof class_1657) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only entity-backed providers answer calls; unknown names and the Access-built provider give
	 * null.
	 */
	@Override
	@Nullable
	public MolangRuntime.MolangValue callQuery(String normalizedName, List<MolangRuntime.MolangValue> args) {
		if (this.entity == null) {
			return null;
		}

		return switch (normalizedName) {
			// The name from method_5477 is matched against every argument ignoring case.
			case "query.is_name_any" -> bool(matchesAny(this.entity.method_5477().getString(), args));
			case "query.is_owner_identifier_any" -> bool(this.ownerIdentifierMatchesAny(args));
			case "query.is_riding_any_entity_of_type" -> bool(this.ridingAnyEntityOfType(args));
			case "query.get_actor_info_id" -> this.getActorInfoId(args);
			// Returns false for any arguments.
			case "query.has_any_family" -> bool(false);
			default -> null;
		};
	}

	/**
	 * The animation state takes precedence; without one, motion counts only when the squared
	 * horizontal velocity exceeds 1.0E-6, so (0.0005, y, 0.0005) squares to 5.0E-7 and reads as
	 * still, while vertical motion is ignored.
	 */
	private boolean isMoving() {
		if (this.animationState != null) return this.animationState.isMoving();

		class_243 velocity = this.entity.method_18798();
		return velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350 > 1.0E-6;
	}

	/**
	 * Horizontal length of the velocity times 20, ignoring y.
	 */
	private static double horizontalSpeedPerSecond(class_243 velocity) {
		return Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350) * 20.0;
	}

	/**
	 * Reuses the runtime's shared TRUE and FALSE values instead of building new ones.
	 */
	private static MolangRuntime.MolangValue bool(boolean value) {
		return value ? MolangRuntime.MolangValue.TRUE : MolangRuntime.MolangValue.FALSE;
	}

	private static MolangRuntime.MolangValue number(double value) {
		return MolangRuntime.MolangValue.number(value);
	}

	/**
	 * Builds an immutable map keyed x, y and z, each holding a number value.
	 */
	private static MolangRuntime.MolangValue vec(double x, double y, double z) {
		return MolangRuntime.MolangValue.object(Map.of(
			"x", number(x),
			"y", number(y),
			"z", number(z)
		));
	}

	/**
	 * Normalizes only the horizontal part while y is passed through unscaled, so (3, 0.5, 4) has
	 * horizontal length 5 and gives (0.6, 0.5, 0.8).
	 */
	private static MolangRuntime.MolangValue movementDirection(class_243 velocity) {
		double horizontal = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
		// Below 1.0E-8 the division would blow up, so a near-still entity gets the zero vector.
		if (horizontal <= 1.0E-8) return vec(0.0, 0.0, 0.0);
		return vec(velocity.field_1352 / horizontal, velocity.field_1351, velocity.field_1350 / horizontal);
	}

	/**
	 * Rounds yaw to the nearest multiple of 90 and wraps it into 0 to 3 with floorMod, so
	 * negatives also land in range. For example 0 maps to 3, 95 rounds to quadrant 1 and maps to
	 * 4, 180 maps to 2, and -90 gives floorMod(-1, 4) = 3, which maps to 5.
	 */
	private static int cardinalFacing(float yawDegrees) {
		int quadrant = Math.floorMod(Math.round(yawDegrees / 90.0f), 4);
		return switch (quadrant) {
			case 0 -> 3;
			case 1 -> 4;
			case 2 -> 2;
			default -> 5;
		};
	}

	/**
	 * Yaw from the atan2 of the negated x offset and the z offset, in degrees; a target 1 block
	 * along +x and level in z gives atan2(-1, 0) = -90.
	 */
	private static double angleToTargetYaw(class_1297 entity, class_1297 target) {
		class_243 delta = target.method_19538().method_1020(entity.method_19538());
		return Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
	}

	/**
	 * The vertical offset is negated, so a target 1 up and 1 away horizontally gives -45 and a
	 * target below gives a positive angle.
	 */
	private static double angleToTargetPitch(class_1297 entity, class_1297 target) {
		class_243 delta = target.method_19538().method_1020(entity.method_19538());
		double horizontal = Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350);
		return Math.toDegrees(-Math.atan2(delta.field_1351, horizontal));
	}

	/**
	 * Wraps the gap between the entity's method_36454 yaw and the target yaw into [-180, 180)
	 * before taking its size, so yaw 350 against target -5 is 355, wraps to -5, and counts as
	 * facing since it is within 15.
	 */
	private static boolean isFacingTarget(class_1297 entity, class_1297 target) {
		double targetYaw = angleToTargetYaw(entity, target);
		double diff = Math.abs(wrapDegrees(entity.method_36454() - targetYaw));
		return diff <= 15.0;
	}

	/**
	 * Java's % keeps the sign of its input, so both corrections are needed; 370 gives 10, 200
	 * gives -160, and -190 stays -190 after % and becomes 170. The result lies in [-180, 180).
	 */
	private static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped >= 180.0) wrapped -= 360.0;
		if (wrapped < -180.0) wrapped += 360.0;
		return wrapped;
	}

	/**
	 * The four ride* helpers read the entity from method_5854 and return null when there is none;
	 * the x rotations all use method_36455.
	 */
	private MolangRuntime.MolangValue rideBodyXRotation() {
		class_1297 vehicle = this.entity.method_5854();
		return vehicle == null ? null : number(vehicle.method_36455());
	}

	/**
	 * Prefers field_6283 when the vehicle is a class_1309 and falls back to method_36454
	 * otherwise.
	 */
	private MolangRuntime.MolangValue rideBodyYRotation() {
		class_1297 vehicle = this.entity.method_5854();
		if (vehicle == null) return null;
		return number(vehicle instanceof class_1309 living ? living.field_6283 : vehicle.method_36454());
	}

	private MolangRuntime.MolangValue rideHeadXRotation() {
		class_1297 vehicle = this.entity.method_5854();
		return vehicle == null ? null : number(vehicle.method_36455());
	}

	/**
	 * Same fallback as the body version, but reads field_6241 for class_1309 vehicles.
	 */
	private MolangRuntime.MolangValue rideHeadYRotation() {
		class_1297 vehicle = this.entity.method_5854();
		if (vehicle == null) return null;
		return number(vehicle instanceof class_1309 living ? living.field_6241 : vehicle.method_36454());
	}

	/**
	 * The rider* helpers mirror the ride* ones but read the entity from method_31483 instead of
	 * method_5854.
	 */
	private MolangRuntime.MolangValue riderBodyXRotation() {
		class_1297 rider = this.entity.method_31483();
		return rider == null ? null : number(rider.method_36455());
	}

	private MolangRuntime.MolangValue riderBodyYRotation() {
		class_1297 rider = this.entity.method_31483();
		if (rider == null) return null;
		return number(rider instanceof class_1309 living ? living.field_6283 : rider.method_36454());
	}

	private MolangRuntime.MolangValue riderHeadXRotation() {
		class_1297 rider = this.entity.method_31483();
		return rider == null ? null : number(rider.method_36455());
	}

	private MolangRuntime.MolangValue riderHeadYRotation() {
		class_1297 rider = this.entity.method_31483();
		if (rider == null) return null;
		return number(rider instanceof class_1309 living ? living.field_6241 : rider.method_36454());
	}

	/**
	 * Returns false when the entity is not a class_8046 or method_24921 gives null; otherwise the
	 * owner's type id from class_7923.field_41177 is turned into a string and matched.
	 */
	private boolean ownerIdentifierMatchesAny(List<MolangRuntime.MolangValue> args) {
		if (!(this.entity instanceof class_8046 ownable) || ownable.method_24921() == null) {
			return false;
		}

		// A null id is matched as an empty string rather than skipped.
		var id = class_7923.field_41177.method_10221(ownable.method_24921().method_5864());
		return matchesAny(id == null ? "" : id.toString(), args);
	}

	/**
	 * No vehicle from method_5854 means false; otherwise the vehicle's type id is matched against
	 * the arguments in the same way as the owner check.
	 */
	private boolean ridingAnyEntityOfType(List<MolangRuntime.MolangValue> args) {
		class_1297 vehicle = this.entity.method_5854();
		if (vehicle == null) return false;

		var id = class_7923.field_41177.method_10221(vehicle.method_5864());
		return matchesAny(id == null ? "" : id.toString(), args);
	}

	/**
	 * Only the first argument is used. An empty list, a string that class_2960.method_12829 cannot
	 * parse, an id that method_10250 rejects, or a negative raw id all give ZERO.
	 */
	private MolangRuntime.MolangValue getActorInfoId(List<MolangRuntime.MolangValue> args) {
		if (args.isEmpty()) return MolangRuntime.MolangValue.ZERO;

		var id = class_2960.method_12829(args.get(0).asString());
		if (id == null || !class_7923.field_41177.method_10250(id)) return MolangRuntime.MolangValue.ZERO;

		int rawId = class_7923.field_41177.method_10206(class_7923.field_41177.method_10223(id));
		return rawId >= 0 ? number(rawId) : MolangRuntime.MolangValue.ZERO;
	}

	/**
	 * Exact match apart from case, so "Steve" matches "steve" but not "stev"; an empty argument
	 * list gives false.
	 */
	private static boolean matchesAny(String actual, List<MolangRuntime.MolangValue> args) {
		for (MolangRuntime.MolangValue arg : args) {
			if (actual.equalsIgnoreCase(arg.asString())) return true;
		}
		return false;
	}

	/**
	 * Only class_1646 and class_1641 have a tier, and both read it through
	 * method_7231().method_16925(); any other type gives null.
	 */
	private MolangRuntime.MolangValue tradeTier() {
		if (this.entity instanceof class_1646 villager) {
			return number(villager.method_7231().method_16925());
		}
		if (this.entity instanceof class_1641 zombieVillager) {
			return number(zombieVillager.method_7231().method_16925());
		}
		return null;
	}

	/**
	 * Gives a constant 5.0 for the same two types that tradeTier handles and null for the rest.
	 */
	private MolangRuntime.MolangValue maxTradeTier() {
		if (!(this.entity instanceof class_1646) && !(this.entity instanceof class_1641)) {
			return null;
		}

		return number(5.0);
	}

	/**
	 * Looks up a public getMarkings method by reflection and tries getMarking only when the first
	 * gives null.
	 */
	private MolangRuntime.MolangValue markVariant() {
		Object markings = invokeZeroArg(this.entity, "getMarkings");
		if (markings == null) {
			markings = invokeZeroArg(this.entity, "getMarking");
		}

		return toPartialVariantValue(markings);
	}

	/**
	 * The two known types get the raw index from class_7923.field_41194, with null for a negative
	 * index; every other type falls back to a reflective getVariant call.
	 */
	private MolangRuntime.MolangValue variant() {
		if (this.entity instanceof class_1646 villager) {
			int rawId = class_7923.field_41194.method_10206(villager.method_7231().method_16919());
			return rawId >= 0 ? number(rawId) : null;
		}

		if (this.entity instanceof class_1641 zombieVillager) {
			int rawId = class_7923.field_41194.method_10206(zombieVillager.method_7231().method_16919());
			return rawId >= 0 ? number(rawId) : null;
		}

		return toPartialVariantValue(invokeZeroArg(this.entity, "getVariant"));
	}

	/**
	 * Unwraps Optionals, including nested ones, until a plain value remains; an empty Optional
	 * gives null. Numbers become doubles, enums become their ordinal, and anything else, including
	 * null, gives null.
	 */
	@Nullable
	private static MolangRuntime.MolangValue toPartialVariantValue(@Nullable Object value) {
		Object resolved = value;
		while (resolved instanceof Optional<?> optional) {
			if (optional.isEmpty()) return null;
			resolved = optional.get();
		}

		if (resolved instanceof Number number) return number(number.doubleValue());
		// An enum constant declared third, for example, yields 2.
		if (resolved instanceof Enum<?> variantEnum) return number(variantEnum.ordinal());
		return null;
	}

	/**
	 * getMethod finds only public methods, including inherited ones, that take no arguments.
	 */
	@Nullable
	private static Object invokeZeroArg(Object target, String methodName) {
		try {
			Method method = target.getClass().getMethod(methodName);
			return method.invoke(target);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}
}
