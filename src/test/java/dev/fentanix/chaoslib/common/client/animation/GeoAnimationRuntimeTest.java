/*
 * Tests how animations are evaluated. Clips load from JSON into per-bone poses, controllers stack
 * by priority and blend mode with timed transitions, keyframes interpolate by mode, staged
 * sequences play, hold or end, and Molang expressions read entity queries. DRAGON and its model
 * are loaded once and shared, so a test that poses the model resets it afterwards. MODES holds the
 * small clips "then", "once" and "curves" used for exact numbers. Wyvern is a minimal living
 * entity whose controllers come from a lambda passed to its constructor.
 */
package dev.fentanix.chaoslib.common.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoLivingEntity;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;
import dev.fentanix.chaoslib.common.api.animation.AnimationController;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController.BlendMode;
import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.molang.MolangRuntime;
import dev.fentanix.chaoslib.common.molang.query.entity.MolangEntityQueryProvider;
import dev.fentanix.chaoslib.common.network.GeoAnimationSync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class GeoAnimationRuntimeTest {
    private static final ResourceManager SERVER = new MultiPackResourceManager(PackType.SERVER_DATA);
    private static final GeoAnimationData DRAGON = GeoAnimationLoader.load(ChaosLib.id("animations/example_dragon.animation.json"), SERVER);
    private static final BakedGeoModel DRAGON_MODEL = GeoModelLoader.load(ChaosLib.id("geo/example_dragon.geo.json"), SERVER);
    private static final GeoAnimationData MODES = GeoAnimationLoader.load(ChaosLib.id("animations/test_modes.animation.json"), SERVER);
    /**
     * Resolves no bone, so MODES clips are sampled without a model and the expected values below
     * are the keyframe values themselves.
     */
    private static final Function<String, Optional<GeoBone>> NO_BONES = name -> Optional.empty();

    static final class Wyvern extends LivingEntity implements GeoLivingEntity {
        /**
         * The factory returns null because the type is only needed to construct Wyvern directly,
         * never to spawn one.
         */
        static final EntityType<Wyvern> TYPE = EntityType.Builder.<Wyvern>of((type, level) -> null, MobCategory.CREATURE).build("wyvern");
        private final Consumer<AnimatableManager.ControllerRegistrar> controllers;

        Wyvern(Consumer<AnimatableManager.ControllerRegistrar> controllers) {
            super(TYPE, new Level(false) { });
            this.controllers = controllers;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
            // Hands registration to the lambda given to the constructor, so each test chooses its
            // own controllers.
            controllers.accept(registrar);
        }
    }

    @Test
    void clipsSampleTheirKeyframesOntoTheDragonsBones() {
        GeoBone wing = DRAGON_MODEL.getBone("wing_left_inner").orElseThrow();
        // Sampled at 0 s and at 0.25 s of a 1 s clip; rotations come out as the bone's initial
        // rotation plus the keyframe's degrees converted to radians, for example −20° at the start
        // and 2.5° a quarter in.
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> start = GeoAnimationRuntime.evaluateClipPose(DRAGON, "animation.example_dragon.fly", 0.0F, DRAGON_MODEL::getBone);
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> middle = GeoAnimationRuntime.evaluateClipPose(DRAGON, "animation.example_dragon.fly", 0.25F, DRAGON_MODEL::getBone);
        assertEquals(wing.getInitialRotZ() + Math.toRadians(-20), start.get("wing_left_inner").rotationZ(), 1e-5);
        assertEquals(wing.getInitialRotZ() + Math.toRadians(2.5), middle.get("wing_left_inner").rotationZ(), 1e-5);
        assertEquals(0.75F, middle.get("body").positionY(), 1e-5);
        assertEquals(-Math.toRadians(8), middle.get("tail_base").rotationX(), 1e-5, "Molang keyframe: sin(anim_time * 360) * 8, x mirrored");
        assertEquals(1.0F, DRAGON.get("animation.example_dragon.fly").lengthSeconds());

        // Unlike evaluateClipPose, this writes the pose into the model's bones, so wing.getRotZ()
        // must match the evaluated value.
        GeoAnimationRuntime.applyClipPose(DRAGON, "animation.example_dragon.fly", 0.25F, DRAGON_MODEL::getBone);
        assertEquals(middle.get("wing_left_inner").rotationZ(), wing.getRotZ(), 1e-6);
        // DRAGON_MODEL is static and shared, so its pose is put back for the other tests.
        DRAGON_MODEL.resetPose();
    }

    @Test
    void controllersLayerByPriorityAndBlendModeAndEaseIn() {
        RawAnimation[] base = {RawAnimation.begin().thenLoop("then")};
        Wyvern wyvern = new Wyvern(registrar -> {
            // Only this controller has a non-zero transition of 10 ticks; both priority-0
            // controllers average with each other, and the priority-5 controller adds on top of
            // them.
            registrar.add(new AnimationController<>((Wyvern) null, 10, state -> state.setAndContinue(base[0])).priority(0).blendMode(BlendMode.AVERAGE));
            registrar.add(new AnimationController<>((Wyvern) null, 0, state -> state.setAndContinue(RawAnimation.begin().thenPlayAndHold("once"))).priority(0).blendMode(BlendMode.AVERAGE));
            registrar.add(new AnimationController<>((Wyvern) null, 0, state -> state.setAndContinue(RawAnimation.begin().thenLoop("curves"))).priority(5).blendMode(BlendMode.ADDITIVE));
        });
        AnimatableManager<Wyvern> manager = wyvern.getAnimatableInstanceCache().getManager(AnimationRuntimeSide.SERVER_AUTHORITATIVE);
        // The first process() at tick 100 starts the clips; the second at tick 120 is 20 ticks, or
        // one second, later.
        wyvern.tickCount = 100;
        AnimationState<Wyvern> state = new AnimationState<>(wyvern, 0.0F);
        manager.process(state);
        wyvern.tickCount = 120;
        state = new AnimationState<>(wyvern, 0.0F);
        manager.process(state);
        // one second in: "then" holds 7, "once" holds its last frame 2: averaged 4.5; "curves" adds 10 on top
        assertEquals(14.5F, evaluate(manager, state).get("linear").positionX(), 1e-4);

        // The handler now asks for "curves", and tick 125 is 5 ticks into the 10-tick transition
        // that the next comment traces.
        base[0] = RawAnimation.begin().thenLoop("curves");
        manager.process(state);
        wyvern.tickCount = 125;
        state = new AnimationState<>(wyvern, 0.0F);
        manager.process(state);
        // the base layer eases from "then" (7) toward "curves" at 0.25 s (2.5) over 10 ticks: half way (4.75) after 5;
        // averaged with the held "once" (2), plus the additive "curves" at 1.25 s (10)
        assertEquals((4.75F + 2.0F) / 2 + 10.0F, evaluate(manager, state).get("linear").positionX(), 1e-4);
        // 20 + 105 = 125, so the first playback controller's accumulated tick equals the current
        // tickCount.
        assertEquals(20.0, manager.getPlaybackControllers().get(0).getAccumulatedAnimationTick() - 105.0, 1e-9);
    }

    private static Map<String, GeoAnimationRuntime.EvaluatedBonePose> evaluate(AnimatableManager<Wyvern> manager, AnimationState<Wyvern> state) {
        // Evaluates MODES over every playback controller of the manager at the state's tick,
        // limited to the "linear" bone.
        return GeoAnimationRuntime.evaluateBonePoses(MODES, manager.getPlaybackControllers(), state.getAnimationTick(), state, NO_BONES, Set.of("linear"));
    }

    @Test
    void keyframesInterpolateByTheModeOfTheKeyframeTheyLeave() {
        // At 0.5 s "linear" is halfway between its keyframes and reads 5.0, while "stepped" is
        // still holding.
        Map<String, GeoAnimationRuntime.EvaluatedBonePose> pose = GeoAnimationRuntime.evaluateClipPose(MODES, "curves", 0.5F, NO_BONES);
        assertEquals(5.0F, pose.get("linear").positionX(), 1e-5);
        assertEquals(2.03125F, GeoAnimationRuntime.evaluateClipPose(MODES, "curves", 0.25F, NO_BONES).get("smooth").positionX(), 1e-5, "Catmull-Rom through 0, 0, 10, 10");
        assertEquals(4.0F, pose.get("stepped").positionX(), 1e-5, "a step holds its post value");
        assertEquals(8.0F, GeoAnimationRuntime.evaluateClipPose(MODES, "curves", 1.5F, NO_BONES).get("stepped").positionX(), 1e-5, "after the last keyframe: its post value");
    }

    @Test
    void stageSequencesPlayOnceHoldOrEnd() {
        RawAnimation onceThenLoop = RawAnimation.begin().thenPlay("once").thenLoop("then");
        // At 0.5 s the sequence is still inside "once"; by 1.25 s "once" has ended and the looping
        // "then" plays.
        assertEquals(0.5, GeoAnimationRuntime.resolve(MODES, onceThenLoop, 0.5).seconds(), 1e-9);
        assertEquals("then", GeoAnimationRuntime.resolve(MODES, onceThenLoop, 1.25).clip().name());
        assertEquals(null, GeoAnimationRuntime.resolve(MODES, RawAnimation.begin().thenPlay("once"), 1.5), "a finished sequence stops contributing");
        // Holding clamps time at the end of "once", so even at 9 s it reads 1.0 s, the clip's
        // length.
        assertEquals(1.0, GeoAnimationRuntime.resolve(MODES, RawAnimation.begin().thenPlayAndHold("once"), 9.0).seconds());
        // "once" is not a looping clip, so the stage type alone decides whether it ends or holds.
        assertFalse(MODES.get("once").loop());
        // Triggering RawAnimation.begin(), with no stages added, on a Wyvern that registers no
        // controllers throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GeoAnimationSync.trigger(new Wyvern(registrar -> { }), RawAnimation.begin(), BlendMode.ADDITIVE));
    }

    @Test
    void molangKeyframesReadEntityQueries() {
        Wyvern wyvern = new Wyvern(registrar -> { });
        wyvern.setPos(-3.5, 70.0, 2.0);
        // A context with a single entity query provider for the wyvern and an empty variable map.
        MolangRuntime.Context context = new MolangRuntime.Context(List.of(new MolangEntityQueryProvider<>(wyvern, null)), new HashMap<>());
        // |−3.5| = 3.5 plus 20 from q.health, which shows q works as an alias for query.
        assertEquals(3.5 + 20.0, MolangRuntime.compile("math.abs(query.position.x) + q.health").evaluateNumber(context), 1e-9);
        // A fresh wyvern is alive and not on fire, so the condition takes the 1 branch.
        assertEquals(1.0, MolangRuntime.compile("query.is_alive && !query.is_on_fire ? 1 : 2").evaluateNumber(context), 1e-9);
        assertEquals(0.0, MolangRuntime.compile("query.no_such_query").evaluateNumber(context), 1e-9, "an unknown query reads as 0");
        // The context was built before this yaw change, so the next query reads the entity as it
        // is when evaluated.
        wyvern.setYRot(90.0F);
        assertEquals(4.0, MolangRuntime.compile("query.cardinal_facing").evaluateNumber(context), 1e-9, "yaw 90 faces west");
    }
}
