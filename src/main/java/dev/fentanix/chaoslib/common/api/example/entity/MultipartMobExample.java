/*
 * Defines a ground mob whose walk or idle pose is chosen from its horizontal velocity. That one
 * choice feeds both the retained-entity pose and the single animation controller, whose handler
 * asks currentPose for its clip on each evaluation. It tracks three bones as multipart parts, and
 * a hit on a part is forwarded to the mob's own hurt with the damage scaled by that part's bone.
 * Three goals make it wander, look at nearby players and look around, and the constructor marks it
 * persistent so it is not despawned.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import dev.fentanix.chaoslib.common.api.animatable.GeoLivingEntity;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;
import dev.fentanix.chaoslib.common.api.animation.AnimationController;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.api.animation.PlayState;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.api.example.model.MultipartMobModelExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartRegistrar;
import dev.fentanix.chaoslib.common.engine.entity.ChaosPosedRetainedEntity;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityPose;
import dev.fentanix.chaoslib.common.engine.entity.SimpleChaosRetainedEntityPose;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Demo ground multipart mob. It tracks its body, head and tail bones as parts posed by the
 * server-side walk and idle clips, weights damage per part, and wanders about on the ground.
 */
public class MultipartMobExample extends PathfinderMob
		implements GeoLivingEntity, GeoMultipartEntity, ChaosPosedRetainedEntity {
	/** Squared horizontal movement below this threshold in a tick is treated as standing still. */
	private static final double GROUND_MOVE_THRESHOLD = 0.0015D;

	public static final String ANIMATION_IDLE = "animation.example_multipart_entity.idle";
	public static final String ANIMATION_WALK = "animation.example_multipart_entity.walk";

	public static final String BONE_BODY = "body";
	public static final String BONE_HEAD = "head";
	public static final String BONE_TAIL = "tail";

	/**
	 * registerMultipartParts tracks the bones in this list order; damageMultiplier only singles
	 * out head and tail, so any other bone added here takes full damage.
	 */
	public static final List<String> TRACKED_BONES = List.of(BONE_BODY, BONE_HEAD, BONE_TAIL);

	/**
	 * Built once as shared constants, so currentPose hands out the same two pose objects every
	 * tick instead of making new ones.
	 */
	private static final ChaosRetainedEntityPose WALK = new SimpleChaosRetainedEntityPose(
			RawAnimation.begin().thenLoop(ANIMATION_WALK), ANIMATION_WALK, 5);
	private static final ChaosRetainedEntityPose IDLE = new SimpleChaosRetainedEntityPose(
			RawAnimation.begin().thenLoop(ANIMATION_IDLE), ANIMATION_IDLE, 5);

	public MultipartMobExample(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		setPersistenceRequired();
	}

	/**
	 * 40 health is twenty hearts; 0.25 is the base speed, which the stroll goal scales by its 0.8
	 * factor.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 40.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.25D)
				.add(Attributes.FOLLOW_RANGE, 16.0D);
	}

	@Override
	protected void registerGoals() {
		// Lower numbers win when goals compete for the same control, so looking at a player within
		// 10 blocks outranks random looking around.
		goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));
	}

	/** Presentation pose: walking when moving, idle otherwise. */
	@Override
	public ChaosRetainedEntityPose currentPose() {
		// Only horizontal speed counts: a delta of (0.03, y, 0.03) gives 0.0018 > 0.0015 and
		// walks, while falling straight down stays idle whatever y is.
		return getDeltaMovement().horizontalDistanceSqr() > GROUND_MOVE_THRESHOLD ? WALK : IDLE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The only controller: one layer at priority 0 that replaces the bones it animates, easing
		// between clips over 5 transition ticks.
		controllers.add(new AnimationController<>(this, 5, this::groundAnimation)
				.priority(0).blendMode(AnimationPlaybackController.BlendMode.AVERAGE));
	}

	private PlayState groundAnimation(AnimationState<MultipartMobExample> state) {
		// Runs on every evaluation; setAndContinue restarts only when the clip differs from the
		// playing one, and it never returns STOP, so the controller keeps going.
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
		return MultipartMobModelExample.MODEL;
	}

	@Override
	public ResourceLocation getMultipartAnimationResource() {
		return MultipartMobModelExample.ANIMATION;
	}

	@Override
	public boolean damageMultipartPart(GeoEntityPart<?> part, DamageSource source, float amount) {
		// The result is hurt's own return value; for example, 10 damage on the head calls hurt
		// with 20, and 10 on the tail calls it with 5.
		return hurt(source, amount * damageMultiplier(part.getTrackedBoneName()));
	}

	/** Per-part damage weighting: the head takes double damage, the tail half. */
	private static float damageMultiplier(String trackedBoneName) {
		// The bone name comes from the part; an unknown name falls to the default of 1, so body
		// hits pass through unchanged.
		return switch (trackedBoneName) {
			case BONE_HEAD -> 2.0F;
			case BONE_TAIL -> 0.5F;
			default -> 1.0F;
		};
	}

	/** The parts are the mob's hit targets; the root box is neither picked nor drawn as a hitbox. */
	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldRenderRootDebugHitbox() {
		return false;
	}
}
