/*
 * Answers Molang entity queries, either from a live game entity or from an Access snapshot with no
 * game objects. Each constructor sets one of the two sources. getQueryValue checks the snapshot
 * first and otherwise switches on the query path against the entity, returning null when a query
 * does not apply to the entity's type. callQuery handles the function-style queries that take
 * arguments, and only for a live entity. Results are built through the bool, number and vec
 * helpers. Per-tick motion is scaled by 20 into per-second values, and variant lookups fall back
 * to reflection when no common interface applies.
 */
package dev.fentanix.chaoslib.common.molang.query.entity;

import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.molang.MolangQueryProvider;
import dev.fentanix.chaoslib.common.molang.MolangRuntime;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reads standard entity queries.
 */
public final class MolangEntityQueryProvider<T extends Entity> implements MolangQueryProvider {
    /**
     * Null when the provider was built from an Access; every entity-backed path below relies on it
     * being non-null.
     */
    private final T entity;

    /**
     * Consulted only by isMoving, where it takes precedence over the entity's velocity.
     */
    @Nullable
    private final AnimationState<?> animationState;

    /**
     * When non-null this selects the snapshot switch in getQueryValue, and callQuery then returns
     * null for every call.
     */
    @Nullable
    private final Access access;

    /**
     * Supplies entity state to the provider without a game entity. Methods
     * that are not implemented return {@code 0} / {@code false} defaults.
     */
    public interface Access {
        /**
         * Each default returns zero, false, Vec3.ZERO or null, so an implementation overrides only
         * the values it can supply and the rest read as neutral results.
         */
        default double getHealth() {
            return 0;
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
        /**
         * Remaining fire time in ticks ({@code <= 0} means not on fire).
         */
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
        /**
         * Read as movement per tick: the provider multiplies it by 20 for ground and vertical
         * speed, so a per-second value here would be scaled twenty times too high.
         */
        default Vec3 getVelocity() {
            return Vec3.ZERO;
        }
        default double getX() {
            return 0;
        }
        default double getY() {
            return 0;
        }
        default double getZ() {
            return 0;
        }
        /**
         * Previous-tick X, paired with {@link #getPrevY()} / {@link #getPrevZ()}.
         */
        default double getPrevX() {
            return 0;
        }
        /**
         * Previous-tick Y, paired with {@link #getPrevX()} / {@link #getPrevZ()}.
         */
        default double getPrevY() {
            return 0;
        }
        /**
         * Previous-tick Z, paired with {@link #getPrevX()} / {@link #getPrevY()}.
         */
        default double getPrevZ() {
            return 0;
        }
        /**
         * Paired with getPrevYaw for query.yaw_speed, which is the difference between them times
         * 20.
         */
        default float getYaw() {
            return 0;
        }
        /**
         * Serves both query.body_x_rotation and query.head_x_rotation in snapshot mode.
         */
        default float getPitch() {
            return 0;
        }
        default float getPrevYaw() {
            return 0;
        }
        /**
         * Answers query.body_y_rotation in snapshot mode, with getHeadYaw answering the head
         * query.
         */
        default float getBodyYaw() {
            return 0;
        }
        default float getHeadYaw() {
            return 0;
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
         * Villager trade tier, or {@code null} for non-villagers (no such query).
         */
        default Integer getTradeTier() {
            return null;
        }
    }

    /**
     * Entity mode: access stays null, so getQueryValue falls through to the entity switch.
     */
    public MolangEntityQueryProvider(T entity, @Nullable AnimationState<?> animationState) {
        this.entity = entity;
        this.animationState = animationState;
        this.access = null;
    }

    /**
     * Reads query values from {@code access} with no game dependencies.
     * Entity-class-specific queries ({@code query.has_target},
     * {@code query.last_hit_by_player}, …) resolve to {@code null}.
     */
    public MolangEntityQueryProvider(Access access, @Nullable AnimationState<?> animationState) {
        // Snapshot mode: with entity null, callQuery and every entity-only helper are never
        // reached.
        this.entity = null;
        this.animationState = animationState;
        this.access = access;
    }

    @Override
    public MolangRuntime.@Nullable MolangValue getQueryValue(String normalizedPath) {
        // The snapshot is checked before the entity; any path missing from this switch, such as
        // query.max_health, resolves to null rather than falling back.
        if (this.access != null) {
            final Access a = this.access;
            return switch (normalizedPath) {
                case "query.health" -> number(a.getHealth());
                case "query.hurt_time" -> number(a.getHurtTime());
                case "query.death_ticks" -> number(a.getDeathTime());
                case "query.invulnerable_ticks" -> number(a.getInvulnerableTicks());
                case "query.is_alive" -> bool(a.isAlive());
                case "query.is_baby" -> bool(a.isBaby());
                case "query.is_invisible" -> bool(a.isInvisible());
                case "query.is_on_fire", "query.is_onfire" -> bool(a.isOnFire());
                // Ticks to seconds, with negatives clamped: 50 ticks gives 2.5 and -10 gives 0.
                case "query.on_fire_time" -> number(Math.max(0, a.getFireTicks()) / 20d);
                case "query.is_on_ground" -> bool(a.isOnGround());
                case "query.is_sneaking" -> bool(a.isSneaking());
                case "query.is_sprinting" -> bool(a.isSprinting());
                case "query.is_swimming" -> bool(a.isSwimming());
                case "query.is_silent" -> bool(a.isSilent());
                case "query.is_gliding" -> bool(a.isGliding());
                case "query.can_climb", "query.is_wall_climbing" -> bool(a.isClimbing());
                // Both aliases give the same horizontal speed; a per-tick velocity of (0.3, y,
                // 0.4) becomes 10 per second.
                case "query.ground_speed", "query.modified_move_speed" ->
                        number(horizontalSpeedPerSecond(a.getVelocity()));
                case "query.vertical_speed" -> number(a.getVelocity().y * 20d);
                case "query.position" -> vec(a.getX(), a.getY(), a.getZ());
                // Current position minus the previous-tick position; with the default previous
                // values of zero, this equals the position itself.
                case "query.position_delta" -> vec(a.getX() - a.getPrevX(), a.getY() - a.getPrevY(), a.getZ() - a.getPrevZ());
                case "query.body_y_rotation" -> number(a.getBodyYaw());
                case "query.body_x_rotation" -> number(a.getPitch());
                case "query.head_y_rotation" -> number(a.getHeadYaw());
                case "query.head_x_rotation" -> number(a.getPitch());
                case "query.yaw_speed" -> number((a.getYaw() - a.getPrevYaw()) * 20d);
                // Snapshots carry no age, so lifespan is always reported as zero.
                case "query.life_span" -> number(0d);
                case "query.can_swim" -> bool(a.canBreatheInWater());
                case "query.has_head_gear" -> bool(a.hasHeadGear());
                case "query.is_powered", "query.is_charged" -> bool(a.isCharged());
                case "query.is_ignited" -> bool(a.isIgnited());
                case "query.is_playing_dead" -> bool(a.isPlayingDead());
                case "query.is_sheared" -> bool(a.isSheared());
                case "query.is_tamed" -> bool(a.isTamed());
                case "query.is_sitting" -> bool(a.isSitting());
                case "query.is_in_love" -> bool(a.isInLove());
                case "query.is_critical" -> bool(a.isCritical());
                // A null tier means the snapshot is not a villager, so the query stays unanswered
                // instead of becoming zero.
                case "query.trade_tier" -> a.getTradeTier() == null ? null : number(a.getTradeTier().intValue());
                // The fixed maximum of five is reported only when a tier exists, mirroring the
                // entity path.
                case "query.max_trade_tier" -> a.getTradeTier() == null ? null : number(5d);
                default -> null;
            };
        }

        // Reached only when the entity constructor was given a null entity; nothing can be
        // answered then.
        if (this.entity == null) {
            return null;
        }

        // Each pattern cast yields null for the wrong subtype. Queries that need that subtype then
        // return null instead of a default value.
        final LivingEntity living = this.entity instanceof LivingEntity l ? l : null;
        final Player player = this.entity instanceof Player p ? p : null;
        final Mob mob = this.entity instanceof Mob m ? m : null;

        return switch (normalizedPath) {
            case "query.health" -> living == null ? null : number(living.getHealth());
            case "query.max_health" -> living == null ? null : number(living.getMaxHealth());
            case "query.hurt_time" -> living == null ? null : number(living.hurtTime);
            case "query.death_ticks" -> living == null ? null : number(living.deathTime);
            case "query.invulnerable_ticks" -> living == null ? null : number(living.invulnerableTime);
            // Returns null for entities without anger, while query.is_angry below returns false
            // for the same entities.
            case "query.anger_level" -> this.entity instanceof NeutralMob angerable ? number(angerable.getRemainingPersistentAngerTime()) : null;
            case "query.is_alive" -> bool(this.entity.isAlive());
            case "query.is_angry" -> bool(this.entity instanceof NeutralMob angerable && angerable.getRemainingPersistentAngerTime() > 0);
            case "query.is_baby" -> living == null ? null : bool(living.isBaby());
            case "query.is_in_water" -> bool(this.entity.isInWater());
            case "query.is_in_water_or_rain" -> bool(this.entity.isInWaterOrRain());
            case "query.is_in_contact_with_water" -> bool(this.entity.isInWaterRainOrBubble());
            case "query.is_in_lava" -> bool(this.entity.isInLava());
            case "query.is_invisible" -> bool(this.entity.isInvisible());
            case "query.is_on_fire", "query.is_onfire" -> bool(this.entity.isOnFire());
            case "query.on_fire_time" -> number(Math.max(0, this.entity.getRemainingFireTicks()) / 20d);
            case "query.is_on_ground" -> bool(this.entity.onGround());
            case "query.is_sneaking" -> bool(this.entity.isShiftKeyDown());
            case "query.is_sprinting" -> bool(this.entity.isSprinting());
            case "query.is_swimming" -> bool(this.entity.isSwimming());
            case "query.is_silent" -> bool(this.entity.isSilent());
            // Breathing is the inverse of being under water; nothing else is checked.
            case "query.is_breathing" -> living == null ? null : bool(!living.isUnderWater());
            case "query.is_fire_immune" -> bool(this.entity.fireImmune());
            case "query.has_gravity" -> bool(!this.entity.isNoGravity());
            case "query.has_collision" -> bool(this.entity.canBeCollidedWith());
            case "query.is_riding" -> bool(this.entity.isPassenger());
            case "query.has_rider" -> bool(this.entity.isVehicle());
            case "query.has_player_rider" -> bool(hasPlayerRider());
            case "query.has_target" -> mob == null ? null : bool(mob.getTarget() != null);
            // Both aliases are true when the entity is using an item or blocking.
            case "query.is_using_item", "query.blocking" ->
                    living == null ? null : bool(living.isUsingItem() || living.isBlocking());
            // Eating means an item is in use and that item carries the food data component.
            case "query.is_eating" ->
                    living == null ? null : bool(living.isUsingItem() && living.getUseItem().has(DataComponents.FOOD));
            case "query.is_sleeping" -> living == null ? null : bool(living.isSleeping());
            case "query.is_laying_down" -> living == null ? null : bool(living.isSleeping());
            case "query.is_gliding" -> living == null ? null : bool(living.isFallFlying());
            // Crawling is taken as a player in the swimming pose while standing on the ground.
            case "query.is_crawling" ->
                    player == null ? null : bool(player.isSwimming() && player.onGround());
            case "query.can_climb" -> living == null ? null : bool(living.onClimbable());
            case "query.is_wall_climbing" -> living == null ? null : bool(living.onClimbable());
            // Jumping means off the ground with upward motion above 0.01 blocks per tick, so tiny
            // upward drift does not count.
            case "query.is_jumping" ->
                    living == null ? null : bool(!living.onGround() && living.getDeltaMovement().y > 0.01);
            case "query.is_levitating" ->
                    living == null ? null : bool(living.hasEffect(MobEffects.LEVITATION));
            // Only the client-side player class matches, so other players on the client read
            // false.
            case "query.is_local_player" ->
                    player == null ? null : bool(player instanceof LocalPlayer);
            case "query.is_spectator" -> player == null ? null : bool(player.isSpectator());
            // Delegates so that a supplied animation state can override velocity-based detection.
            case "query.is_moving" -> bool(isMoving());
            case "query.is_powered", "query.is_charged" ->
                    bool(this.entity instanceof Creeper creeper && creeper.isPowered());
            case "query.is_ignited" ->
                    bool(this.entity instanceof Creeper creeper && creeper.isIgnited());
            case "query.is_critical" ->
                    bool(this.entity instanceof AbstractArrow projectile && projectile.isCritArrow());
            case "query.is_in_love" ->
                    bool(this.entity instanceof Animal animal && animal.isInLove());
            case "query.is_saddled" ->
                    bool(this.entity instanceof Saddleable saddleable && saddleable.isSaddled());
            case "query.is_tamed" ->
                    bool(this.entity instanceof TamableAnimal tameable && tameable.isTame());
            case "query.is_sitting" ->
                    bool(this.entity instanceof TamableAnimal tameable && tameable.isInSittingPose());
            case "query.is_sheared" ->
                    bool(this.entity instanceof Sheep sheep && sheep.isSheared());
            case "query.is_playing_dead" ->
                    bool(this.entity instanceof Axolotl axolotl && axolotl.isPlayingDead());
            // Only the two hand items are checked; enchanted armor does not count.
            case "query.is_enchanted" ->
                    living == null ? null : bool(
                            living.getMainHandItem().isEnchanted() || living.getOffhandItem().isEnchanted());
            // True only when the last attacker recorded on the entity is a player.
            case "query.last_hit_by_player" ->
                    living == null ? null : bool(living.getLastHurtByMob() instanceof Player);
            case "query.ground_speed" -> number(horizontalSpeedPerSecond(this.entity.getDeltaMovement()));
            case "query.vertical_speed" -> number(this.entity.getDeltaMovement().y * 20d);
            case "query.modified_move_speed" -> number(horizontalSpeedPerSecond(this.entity.getDeltaMovement()));
            // Walk distance and modified distance both read the same accumulated moveDist.
            case "query.modified_distance_moved" -> living == null ? null : number(living.moveDist);
            case "query.walk_distance" -> living == null ? null : number(living.moveDist);
            case "query.movement_direction" -> movementDirection(this.entity.getDeltaMovement());
            case "query.position" -> vec(this.entity.getX(), this.entity.getY(), this.entity.getZ());
            case "query.position_delta" -> vec(
                    this.entity.getX() - this.entity.xo,
                    this.entity.getY() - this.entity.yo,
                    this.entity.getZ() - this.entity.zo
            );
            // All three facing aliases use the same yaw-quadrant mapping.
            case "query.cardinal_facing", "query.cardinal_facing_2d", "query.cardinal_player_facing" ->
                    number(cardinalFacing(this.entity.getYRot()));
            // Living entities report their body yaw, other entities their plain yaw.
            case "query.body_y_rotation" ->
                    number(living == null ? this.entity.getYRot() : living.yBodyRot);
            case "query.body_x_rotation" -> number(this.entity.getXRot());
            case "query.head_y_rotation" ->
                    living == null ? null : number(living.yHeadRot);
            case "query.head_x_rotation" -> living == null ? null : number(living.getXRot());
            // Each target query needs a Mob that currently has a target, and is null otherwise.
            case "query.target_x_rotation" ->
                    mob == null || mob.getTarget() == null ? null
                            : number(angleToTargetPitch(this.entity, mob.getTarget()));
            case "query.target_y_rotation" ->
                    mob == null || mob.getTarget() == null ? null
                            : number(angleToTargetYaw(this.entity, mob.getTarget()));
            // Uses the 15-degree tolerance in isFacingTarget.
            case "query.facing_target_to_range_attack" ->
                    mob == null || mob.getTarget() == null ? null
                            : bool(isFacingTarget(this.entity, mob.getTarget()));
            // The eye target queries report the entity's own rotation.
            case "query.eye_target_x_rotation" -> living == null ? null : number(this.entity.getXRot());
            // Like the x query, this is answered only for living entities.
            case "query.eye_target_y_rotation" -> living == null ? null : number(this.entity.getYRot());
            // Ride queries return null when the entity has no vehicle; rider queries return null
            // when it has no passenger.
            case "query.ride_body_x_rotation" -> rideBodyXRotation();
            case "query.ride_body_y_rotation" -> rideBodyYRotation();
            case "query.ride_head_x_rotation" -> rideHeadXRotation();
            case "query.ride_head_y_rotation" -> rideHeadYRotation();
            case "query.rider_body_x_rotation" -> riderBodyXRotation();
            case "query.rider_body_y_rotation" -> riderBodyYRotation();
            case "query.rider_head_x_rotation" -> riderHeadXRotation();
            case "query.rider_head_y_rotation" -> riderHeadYRotation();
            // Degrees per second: a yaw of 30 after 25 on the previous tick gives 100.
            case "query.yaw_speed" -> number((this.entity.getYRot() - this.entity.yRotO) * 20d);
            // Age in seconds from the tick counter: 200 ticks gives 10.
            case "query.life_span" -> number(this.entity.tickCount / 20d);
            case "query.player_level" -> player == null ? null : number(player.experienceLevel);
            // Scale is fixed at one; no entity scaling is read.
            case "query.model_scale" -> number(1d);
            // True only for owner-tracking entities whose owner is currently present.
            case "query.has_owner" ->
                    bool(this.entity instanceof TraceableEntity ownable && ownable.getOwner() != null);
            case "query.is_leashed" ->
                    bool(this.entity instanceof Mob mobEntity && mobEntity.isLeashed());
            // Always zero; leashed entities are not counted.
            case "query.leashed_entity_count" -> number(0d);
            case "query.trade_tier" -> tradeTier();
            case "query.max_trade_tier" -> maxTradeTier();
            case "query.variant" -> variant();
            case "query.mark_variant" -> markVariant();
            // Answered from underwater breathing rather than any swimming ability.
            case "query.can_swim" -> living == null ? null : bool(living.canBreatheUnderwater());
            case "query.has_head_gear" ->
                    living == null ? null : bool(!living.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
            default -> null;
        };
    }

    /**
     * False when there are no passengers; true as soon as any passenger is a player, not only the
     * first.
     */
    private boolean hasPlayerRider() {
        for (Entity passenger : this.entity.getPassengers()) {
            if (passenger instanceof Player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Function-style queries need a live entity, so snapshot mode returns null for all of them.
     */
    @Override
    public MolangRuntime.@Nullable MolangValue callQuery(String normalizedName, List<MolangRuntime.MolangValue> args) {
        if (this.entity == null) {
            return null;
        }
        return switch (normalizedName) {
            // The entity's display name is compared case-insensitively against each argument's
            // string form.
            case "query.is_name_any" -> bool(matchesAny(this.entity.getName().getString(), args));
            case "query.is_owner_identifier_any" -> bool(ownerIdentifierMatchesAny(args));
            case "query.is_riding_any_entity_of_type" -> bool(ridingAnyEntityOfType(args));
            case "query.get_actor_info_id" -> getActorInfoId(args);
            // Families are not tracked; always reports no family.
            case "query.has_any_family" -> bool(false);
            default -> null;
        };
    }

    /**
     * The supplied animation state wins when present; velocity is used only as a fallback.
     */
    private boolean isMoving() {
        if (this.animationState != null) {
            return this.animationState.isMoving();
        }
        // Only horizontal motion counts: squared speed above 1.0E-6 means more than 0.001 blocks
        // per tick, so falling straight down reads as not moving.
        final Vec3 velocity = this.entity.getDeltaMovement();
        return velocity.x * velocity.x + velocity.z * velocity.z > 1.0E-6;
    }

    /**
     * Horizontal magnitude per tick times 20 ticks per second; vertical motion is ignored.
     */
    private static double horizontalSpeedPerSecond(Vec3 velocity) {
        return Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 20d;
    }

    /**
     * Reuses the runtime's shared TRUE and FALSE values rather than creating new ones.
     */
    private static MolangRuntime.MolangValue bool(boolean value) {
        return value ? MolangRuntime.MolangValue.TRUE : MolangRuntime.MolangValue.FALSE;
    }

    private static MolangRuntime.MolangValue number(double value) {
        return MolangRuntime.MolangValue.number(value);
    }

    /**
     * Builds a Molang object with x, y and z keys, each holding a number.
     */
    private static MolangRuntime.MolangValue vec(double x, double y, double z) {
        return MolangRuntime.MolangValue.object(Map.of(
                "x", number(x),
                "y", number(y),
                "z", number(z)
        ));
    }

    /**
     * Horizontal movement as a unit vector, paired with the vertical component.
     * Returns {@code 0,0,0} when there is no horizontal movement.
     */
    private static MolangRuntime.MolangValue movementDirection(Vec3 velocity) {
        // Only the horizontal part is normalised and y is passed through unchanged: velocity (3,
        // -1, 4) gives (0.6, -1, 0.8).
        final double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // The small threshold keeps the division below from blowing up on near-zero motion.
        if (horizontal <= 1.0E-8) {
            return vec(0d, 0d, 0d);
        }
        return vec(velocity.x / horizontal, velocity.y, velocity.z / horizontal);
    }

    /**
     * Maps the yaw quadrant to a direction index between 2 and 5.
     */
    private static int cardinalFacing(float yawDegrees) {
        // Rounds the yaw to the nearest quarter turn, and floorMod keeps negative yaws in 0 to 3.
        // Yaw 0 gives 3, 100 rounds to 1 and gives 4, 180 gives 2, and -90 becomes 3 and gives 5.
        // Exactly 45 rounds up and gives 4.
        return switch (Math.floorMod(Math.round(yawDegrees / 90f), 4)) {
            case 0 -> 3;
            case 1 -> 4;
            case 2 -> 2;
            default -> 5;
        };
    }

    /**
     * The horizontal angle from {@code from} to {@code to}, in degrees,
     * measured from +Z toward -X, as the entity's yaw is.
     */
    private static double angleToTargetYaw(Entity from, Entity to) {
        // atan2 of (-dx, dz): a target straight along +Z gives 0, and one along -X gives 90.
        final Vec3 delta = to.position().subtract(from.position());
        return Math.toDegrees(Math.atan2(-delta.x, delta.z));
    }

    /**
     * The pitch from {@code from} to {@code to}, in degrees; negative when the
     * target is above the observer.
     */
    private static double angleToTargetPitch(Entity from, Entity to) {
        // Measures entity positions, not eye heights, for both entities.
        final Vec3 delta = to.position().subtract(from.position());
        // The horizontal distance is the adjacent side, so a target 1 block up and 1 block away
        // gives -45.
        final double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        return Math.toDegrees(-Math.atan2(delta.y, horizontal));
    }

    /**
     * Whether the entity's yaw is within 15 degrees of the direction to its target.
     */
    private static boolean isFacingTarget(Entity from, Entity to) {
        final double targetYaw = angleToTargetYaw(from, to);
        final double diff = Math.abs(wrapDegrees(from.getYRot() + targetYaw));
        // The limit is inclusive: exactly 15 degrees counts as facing.
        return diff <= 15.0;
    }

    /**
     * Wraps an angle into [-180, 180).
     */
    private static double wrapDegrees(double degrees) {
        // Java's remainder keeps the sign of its input, so this value lies strictly between -360
        // and 360 before the two corrections.
        double wrapped = degrees % 360.0;
        // For example 190 becomes -170, and 540 becomes 180 after the remainder and then -180
        // here.
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        // For example -190 becomes 170, while -180 stays as is, keeping the upper bound exclusive.
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    // The ride queries read the vehicle's rotation; the rider queries read the
    // controlling passenger's.
    private MolangRuntime.@Nullable MolangValue rideBodyXRotation() {
        // Both the body and head x queries read the vehicle's plain pitch.
        final Entity vehicle = this.entity.getVehicle();
        return vehicle == null ? null : number(vehicle.getXRot());
    }

    /**
     * Living vehicles report body yaw; others fall back to plain yaw.
     */
    private MolangRuntime.@Nullable MolangValue rideBodyYRotation() {
        final Entity vehicle = this.entity.getVehicle();
        return vehicle == null ? null : number(vehicle instanceof LivingEntity l ? l.yBodyRot : vehicle.getYRot());
    }

    private MolangRuntime.@Nullable MolangValue rideHeadXRotation() {
        final Entity vehicle = this.entity.getVehicle();
        return vehicle == null ? null : number(vehicle.getXRot());
    }

    private MolangRuntime.@Nullable MolangValue rideHeadYRotation() {
        final Entity vehicle = this.entity.getVehicle();
        return vehicle == null ? null : number(vehicle instanceof LivingEntity l ? l.yHeadRot : vehicle.getYRot());
    }

    private MolangRuntime.@Nullable MolangValue riderBodyXRotation() {
        // Only the first passenger is read; further passengers are ignored.
        final Entity rider = this.entity.getFirstPassenger();
        return rider == null ? null : number(rider.getXRot());
    }

    private MolangRuntime.@Nullable MolangValue riderBodyYRotation() {
        final Entity rider = this.entity.getFirstPassenger();
        return rider == null ? null : number(rider instanceof LivingEntity l ? l.yBodyRot : rider.getYRot());
    }

    private MolangRuntime.@Nullable MolangValue riderHeadXRotation() {
        final Entity rider = this.entity.getFirstPassenger();
        return rider == null ? null : number(rider.getXRot());
    }

    private MolangRuntime.@Nullable MolangValue riderHeadYRotation() {
        final Entity rider = this.entity.getFirstPassenger();
        return rider == null ? null : number(rider instanceof LivingEntity l ? l.yHeadRot : rider.getYRot());
    }

    /**
     * Entities that cannot track an owner, or that have no current owner, never match.
     */
    private boolean ownerIdentifierMatchesAny(List<MolangRuntime.MolangValue> args) {
        if (!(this.entity instanceof TraceableEntity ownable) || ownable.getOwner() == null) {
            return false;
        }
        // The owner's entity-type registry key in string form is compared case-insensitively
        // against each argument.
        final ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(ownable.getOwner().getType());
        return matchesAny(id == null ? "" : id.toString(), args);
    }

    /**
     * False when not riding; otherwise the vehicle's entity-type key is matched against the
     * arguments.
     */
    private boolean ridingAnyEntityOfType(List<MolangRuntime.MolangValue> args) {
        final Entity vehicle = this.entity.getVehicle();
        if (vehicle == null) {
            return false;
        }
        final ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
        return matchesAny(id == null ? "" : id.toString(), args);
    }

    /**
     * Missing arguments, an unparseable id or an unregistered type all give zero instead of null.
     */
    private MolangRuntime.MolangValue getActorInfoId(List<MolangRuntime.MolangValue> args) {
        if (args.isEmpty()) {
            return MolangRuntime.MolangValue.ZERO;
        }
        // Only the first argument is read; any others are ignored.
        final ResourceLocation id = ResourceLocation.tryParse(args.get(0).asString());
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return MolangRuntime.MolangValue.ZERO;
        }
        // Uses the entity type's registry id as the actor id.
        final int rawId = BuiltInRegistries.ENTITY_TYPE.getId(BuiltInRegistries.ENTITY_TYPE.get(id));
        return rawId < 0 ? MolangRuntime.MolangValue.ZERO : number(rawId);
    }

    /**
     * An empty argument list never matches; each argument is compared as a string, ignoring case.
     */
    private static boolean matchesAny(String actual, List<MolangRuntime.MolangValue> args) {
        for (MolangRuntime.MolangValue arg : args) {
            if (actual.equalsIgnoreCase(arg.asString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both villagers and zombie villagers report their villager-data level; other entities get
     * null.
     */
    private MolangRuntime.@Nullable MolangValue tradeTier() {
        if (this.entity instanceof Villager villager) {
            return number(villager.getVillagerData().getLevel());
        }
        if (this.entity instanceof ZombieVillager zombieVillager) {
            return number(zombieVillager.getVillagerData().getLevel());
        }

        return null;
    }

    private MolangRuntime.@Nullable MolangValue maxTradeTier() {
        if (!(this.entity instanceof Villager) && !(this.entity instanceof ZombieVillager)) {
            return null;
        }

        // Vanilla villagers have five trade tiers.
        return number(5d);
    }

    /**
     * Horses use their typed accessor. Other entities try a public getMarkings and then getMarking
     * by reflection, and the first non-null result is converted.
     */
    private MolangRuntime.@Nullable MolangValue markVariant() {
        final @Nullable Object markings = this.entity instanceof Horse horse
                ? horse.getMarkings() : invokeZeroArg(this.entity, "getMarkings");
        // Null covers both a missing method and a method that returned null; either way the
        // singular accessor is tried next.
        if (markings == null) {
            return toPartialVariantValue(invokeZeroArg(this.entity, "getMarking"));
        }

        return toPartialVariantValue(markings);
    }

    /**
     * Villager kinds report the numeric registry id of their profession; other entities report
     * their variant through toPartialVariantValue.
     */
    private MolangRuntime.@Nullable MolangValue variant() {
        if (this.entity instanceof Villager villager) {
            // A negative id from the registry lookup is turned into null rather than passed on as
            // a number.
            int rawId = BuiltInRegistries.VILLAGER_PROFESSION.getId(villager.getVillagerData().getProfession());
            return rawId < 0 ? null : number(rawId);
        }
        if (this.entity instanceof ZombieVillager zombieVillager) {
            int rawId = BuiltInRegistries.VILLAGER_PROFESSION.getId(zombieVillager.getVillagerData().getProfession());
            return rawId < 0 ? null : number(rawId);
        }

        // Entities without the variant interface are probed for a public getVariant by reflection.
        return toPartialVariantValue(this.entity instanceof VariantHolder<?> holder
                ? holder.getVariant() : invokeZeroArg(this.entity, "getVariant"));
    }

    /// Converts the value returned by common vanilla variant accessors without
    /// requiring a shared variant interface across entity classes.
    private static @Nullable MolangRuntime.MolangValue toPartialVariantValue(@Nullable Object value) {
        // Nested Optionals are unwrapped first, so Optional.of(Optional.of(3)) gives 3 and any
        // empty layer gives null. Numbers pass through as doubles and enums become their ordinal;
        // every other type gives null.
        Object resolved = value;
        while (resolved instanceof Optional<?> optional) {
            if (optional.isEmpty()) {
                return null;
            }
            resolved = optional.get();
        }

        if (resolved instanceof Number number) {
            return number(number.doubleValue());
        }

        // Ordinals follow declaration order, so reordering an enum's constants changes the value
        // reported.
        if (resolved instanceof Enum<?> variantEnum) {
            return number(variantEnum.ordinal());
        }

        return null;
    }

    /**
     * Invokes an optional zero-argument accessor when the entity exposes one.
     */
    private static @Nullable Object invokeZeroArg(Object target, String methodName) {
        // Missing methods, access failures and exceptions thrown inside the accessor all end up
        // here as null.
        try {
            // getMethod finds only public methods, inherited ones included, and only those with no
            // parameters.
            final Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
