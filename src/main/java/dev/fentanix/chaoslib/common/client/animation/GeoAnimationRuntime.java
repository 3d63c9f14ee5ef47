/*
 * Only two static fields carry state between calls: a thread-local result map and the render query
 * factory. evaluateBonePoses and its transient twin hand controllers to evaluateInto, which groups
 * them by priority and asks evaluateLayer for each one's poses; evaluateLayer finds where each
 * stage sequence stands through resolve, samples bones with sample and blends toward the new
 * animation. Every sample starts from rest, so channels a clip omits keep the bind pose.
 * applyClipPose and evaluateClipPose take a shorter path for a single clip, with no controllers,
 * blending or animatable state.
 */
package dev.fentanix.chaoslib.common.client.animation;

import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.molang.MolangQueryProvider;
import dev.fentanix.chaoslib.common.molang.MolangRuntime;
import dev.fentanix.chaoslib.common.molang.query.entity.MolangEntityQueryProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Samples Geo animation clips onto bones. Rotations come out absolute, in radians (the bone's bind rotation plus the
 * clip's degrees, x and y turned as the model loader mirrors them); positions are pixel offsets; scales multiply 1.
 *
 * <p>Controllers are layered in ascending priority. Within one priority, {@link AnimationPlaybackController.BlendMode#AVERAGE}
 * layers average the bones they animate and replace them; {@link AnimationPlaybackController.BlendMode#ADDITIVE}
 * layers add their offsets from the rest pose. A controller's stages play from its start tick; a newly started
 * animation eases in linearly over the controller's transition ticks from the animation it replaced (held where it
 * was) or from the rest pose.
 */
public final class GeoAnimationRuntime {
    /**
     * The map evaluateBonePosesTransient returns; the next transient call on the same thread
     * clears and refills it, so a caller must finish with it, or copy it, first.
     */
    private static final ThreadLocal<Map<String, EvaluatedBonePose>> TRANSIENT = ThreadLocal.withInitial(HashMap::new);
    /**
     * Null until the client installs a factory; then context adds its provider whenever an
     * animation state is given.
     */
    @Nullable
    private static volatile Function<AnimationState<?>, ? extends MolangQueryProvider> renderQueryProviderFactory;

    private GeoAnimationRuntime() {
    }

    /** One bone's evaluated pose. */
    public record EvaluatedBonePose(float positionX, float positionY, float positionZ,
                                    float rotationX, float rotationY, float rotationZ,
                                    float scaleX, float scaleY, float scaleZ) {
    }

    /** Adds the client's render queries ({@code query.frame_alpha}, camera, time of day) to every evaluation. */
    public static void setRenderQueryProviderFactory(Function<AnimationState<?>, ? extends MolangQueryProvider> factory) {
        renderQueryProviderFactory = factory;
    }

    /** Writes {@code clipName} sampled at {@code seconds} onto the bones it animates; the caller resets and wraps time. */
    public static void applyClipPose(GeoAnimationData data, String clipName, float seconds, Function<String, Optional<GeoBone>> bones) {
        // Bones the model lacks are skipped; every other bone gets all nine values, including rest
        // values for channels the clip leaves out.
        for (Map.Entry<String, EvaluatedBonePose> entry : evaluateClipPose(data, clipName, seconds, bones).entrySet()) {
            GeoBone bone = bones.apply(entry.getKey()).orElse(null);
            if (bone == null) continue;
            EvaluatedBonePose pose = entry.getValue();
            bone.setPosX(pose.positionX());
            bone.setPosY(pose.positionY());
            bone.setPosZ(pose.positionZ());
            bone.setRotX(pose.rotationX());
            bone.setRotY(pose.rotationY());
            bone.setRotZ(pose.rotationZ());
            bone.setScaleX(pose.scaleX());
            bone.setScaleY(pose.scaleY());
            bone.setScaleZ(pose.scaleZ());
        }
    }

    /** The poses of the bones {@code clipName} animates, sampled at {@code seconds}. */
    public static Map<String, EvaluatedBonePose> evaluateClipPose(GeoAnimationData data, String clipName, float seconds, Function<String, Optional<GeoBone>> bones) {
        Map<String, EvaluatedBonePose> output = new LinkedHashMap<>();
        GeoAnimationData.AnimationClip clip = data.get(clipName);
        // An unknown clip name poses nothing rather than throwing.
        if (clip == null) return output;
        // Without a state only query.anim_time and query.life_time answer, and life_time reads 0
        // since the tick is 0.
        MolangRuntime.Context context = context(null, seconds, 0.0);
        for (String bone : clip.bones().keySet()) {
            output.put(bone, sample(clip, bone, seconds, context, rest(bones, bone)));
        }
        return output;
    }

    /** The layered poses of {@code posedBones} at {@code tick}, in a new map. */
    public static Map<String, EvaluatedBonePose> evaluateBonePoses(GeoAnimationData data, List<? extends AnimationPlaybackController<?>> controllers,
                                                                  double tick, AnimationState<?> state, Function<String, Optional<GeoBone>> bones, Set<String> posedBones) {
        Map<String, EvaluatedBonePose> output = new LinkedHashMap<>();
        evaluateInto(data, controllers, tick, state, bones, posedBones, output);
        return output;
    }

    /** Like {@link #evaluateBonePoses}, into a map reused by every call on this thread. */
    public static Map<String, EvaluatedBonePose> evaluateBonePosesTransient(GeoAnimationData data, List<? extends AnimationPlaybackController<?>> controllers,
                                                                           double tick, AnimationState<?> state, Function<String, Optional<GeoBone>> bones, Set<String> posedBones) {
        Map<String, EvaluatedBonePose> output = TRANSIENT.get();
        output.clear();
        evaluateInto(data, controllers, tick, state, bones, posedBones, output);
        return output;
    }

    private static void evaluateInto(GeoAnimationData data, List<? extends AnimationPlaybackController<?>> controllers, double tick,
                                     AnimationState<?> state, Function<String, Optional<GeoBone>> bones, Set<String> posedBones,
                                     Map<String, EvaluatedBonePose> output) {
        // Sorting a copy leaves the caller's list alone; the sort is stable, so equal priorities
        // keep list order.
        List<AnimationPlaybackController<?>> layers = new ArrayList<>(controllers);
        layers.sort(Comparator.comparingInt(AnimationPlaybackController::getPriority));
        for (int start = 0; start < layers.size(); ) {
            int end = start;
            while (end < layers.size() && layers.get(end).getPriority() == layers.get(start).getPriority()) end++;
            Map<String, float[]> averageSums = new HashMap<>();
            Map<String, Integer> averageCounts = new HashMap<>();
            for (AnimationPlaybackController<?> layer : layers.subList(start, end)) {
                Map<String, EvaluatedBonePose> poses = evaluateLayer(data, layer, tick, state, bones, posedBones);
                for (Map.Entry<String, EvaluatedBonePose> entry : poses.entrySet()) {
                    String bone = entry.getKey();
                    if (layer.getBlendMode() == AnimationPlaybackController.BlendMode.AVERAGE) {
                        add(averageSums.computeIfAbsent(bone, b -> new float[9]), entry.getValue(), 1.0F);
                        averageCounts.merge(bone, 1, Integer::sum);
                    } else {
                        // An additive layer applies its offset from rest on top of what lower
                        // groups or earlier layers wrote. Rest rotation is subtracted so the bind
                        // rotation is not counted twice: rest 0.2, below 0.5, layer 0.3 gives 0.6.
                        // Positions add since rest position is 0, and scales multiply.
                        EvaluatedBonePose rest = rest(bones, bone);
                        EvaluatedBonePose below = output.getOrDefault(bone, rest);
                        EvaluatedBonePose pose = entry.getValue();
                        output.put(bone, new EvaluatedBonePose(
                                below.positionX() + pose.positionX(), below.positionY() + pose.positionY(), below.positionZ() + pose.positionZ(),
                                below.rotationX() + pose.rotationX() - rest.rotationX(), below.rotationY() + pose.rotationY() - rest.rotationY(),
                                below.rotationZ() + pose.rotationZ() - rest.rotationZ(),
                                below.scaleX() * pose.scaleX(), below.scaleY() * pose.scaleY(), below.scaleZ() * pose.scaleZ()));
                    }
                }
            }
            // Averages are written after every layer of the group, so they replace additive
            // results for the same bone; rotX 0.2 and 0.6 from two layers average to 0.4.
            for (Map.Entry<String, float[]> entry : averageSums.entrySet()) {
                output.put(entry.getKey(), fromArray(entry.getValue(), averageCounts.get(entry.getKey())));
            }
            start = end;
        }
    }

    /** One controller's poses for the posed bones its current (or previous, while easing in) animation moves. */
    private static Map<String, EvaluatedBonePose> evaluateLayer(GeoAnimationData data, AnimationPlaybackController<?> layer, double tick,
                                                                AnimationState<?> state, Function<String, Optional<GeoBone>> bones, Set<String> posedBones) {
        Map<String, EvaluatedBonePose> poses = new HashMap<>();
        RawAnimation animation = layer.getCurrentAnimation();
        if (animation == null) return poses;
        // A tick before the start counts as zero elapsed; ticks become seconds at 20 per second.
        double elapsedTicks = Math.max(0.0, tick - layer.getAnimationStartedTick());
        ClipTime current = resolve(data, animation, elapsedTicks / 20.0);
        // With 10 transition ticks and 4 elapsed, blend is 0.4; zero transition ticks shows the
        // new animation fully at once.
        double blend = layer.getTransitionTicks() > 0 ? Math.min(1.0, elapsedTicks / layer.getTransitionTicks()) : 1.0;
        // The previous animation is only resolved while easing in, and at its own stored elapsed
        // ticks rather than at tick.
        ClipTime previous = blend < 1.0 && layer.getPreviousAnimation() != null
                ? resolve(data, layer.getPreviousAnimation(), Math.max(0.0, layer.getPreviousElapsedTicks()) / 20.0) : null;
        // Both sequences have ended, so this layer leaves every bone to the others.
        if (current == null && previous == null) return poses;
        MolangRuntime.Context currentContext = current == null ? null : context(state, current.seconds(), tick);
        MolangRuntime.Context previousContext = previous == null ? null : context(state, previous.seconds(), tick);
        // Only requested bones are considered; a bone neither animation moves gets no entry.
        for (String bone : posedBones) {
            boolean inCurrent = current != null && current.clip().bones().containsKey(bone);
            boolean inPrevious = previous != null && previous.clip().bones().containsKey(bone);
            if (!inCurrent && !inPrevious) continue;
            EvaluatedBonePose rest = rest(bones, bone);
            // A bone the current animation does not move, or a finished sequence, targets rest, so
            // the layer eases that bone back to rest.
            EvaluatedBonePose target = inCurrent ? sample(current.clip(), bone, current.seconds(), currentContext, rest) : rest;
            if (blend >= 1.0) {
                poses.put(bone, target);
                continue;
            }
            EvaluatedBonePose from = inPrevious ? sample(previous.clip(), bone, previous.seconds(), previousContext, rest) : rest;
            float[] mixed = toArray(from);
            // mixed = from - from*blend + target*blend: at blend 0.25, from 0.4 and target 0.8
            // give 0.5.
            add(mixed, from, (float) -blend);
            add(mixed, target, (float) blend);
            poses.put(bone, fromArray(mixed, 1.0F));
        }
        return poses;
    }

    /**
     * A clip with the local time to sample it at.
     */
    record ClipTime(GeoAnimationData.AnimationClip clip, double seconds) {
    }

    /** Where the stage sequence is after {@code seconds}, or null once a finite sequence has ended. */
    @Nullable
    static ClipTime resolve(GeoAnimationData data, RawAnimation animation, double seconds) {
        List<RawAnimation.Stage> stages = animation.getStages();
        for (int i = 0; i < stages.size(); i++) {
            RawAnimation.Stage stage = stages.get(i);
            GeoAnimationData.AnimationClip clip = data.get(stage.animationName());
            // A stage naming a clip the file lacks is skipped and takes no time.
            if (clip == null) continue;
            double length = clip.lengthSeconds();
            switch (stage.playbackMode()) {
                case LOOP -> {
                    // A looping stage ends the search, so later stages never play: a 2 s loop at 5
                    // s samples at 1 s, and a zero length samples at 0 rather than the NaN of % 0.
                    return new ClipTime(clip, length > 0.0 ? seconds % length : 0.0);
                }
                case HOLD_ON_LAST_FRAME -> {
                    // Holding clamps to the last frame for any later time.
                    return new ClipTime(clip, Math.min(seconds, length));
                }
                case PLAY_ONCE -> {
                    if (seconds < length) return new ClipTime(clip, seconds);
                    // A finished one-shot passes its remaining time on: stages of 1 s and 2 s at
                    // 1.5 s sample the second at 0.5 s.
                    seconds -= length;
                }
            }
        }
        // Only reached when every stage with a known clip is PLAY_ONCE and the time is past them
        // all.
        return null;
    }

    private static EvaluatedBonePose sample(GeoAnimationData.AnimationClip clip, String boneName, double seconds, MolangRuntime.Context context, EvaluatedBonePose rest) {
        GeoAnimationData.BoneAnimation bone = clip.bones().get(boneName);
        double[] value = new double[3];
        // Starts from rest, so missing channels keep bind rotation, zero position and unit scale.
        float[] out = toArray(rest);
        if (bone.rotation() != null) {
            bone.rotation().sample(seconds, context, value);
            // Model space mirrors x, so the file's x and y rotations turn the other way (as the model loader bakes them).
            out[3] -= (float) Math.toRadians(value[0]);
            out[4] -= (float) Math.toRadians(value[1]);
            out[5] += (float) Math.toRadians(value[2]);
        }
        if (bone.position() != null) {
            bone.position().sample(seconds, context, value);
            // Position replaces rest's zero with the file's pixel values.
            for (int i = 0; i < 3; i++) out[i] = (float) value[i];
        }
        if (bone.scale() != null) {
            bone.scale().sample(seconds, context, value);
            // Scale replaces rest's 1s directly, so 0.5 halves the bone.
            for (int i = 0; i < 3; i++) out[6 + i] = (float) value[i];
        }
        return fromArray(out, 1.0F);
    }

    private static EvaluatedBonePose rest(Function<String, Optional<GeoBone>> bones, String name) {
        GeoBone bone = bones.apply(name).orElse(null);
        // An unknown bone rests at identity; a known one keeps only its bind rotation, with
        // position 0 and scale 1.
        return bone == null
                ? new EvaluatedBonePose(0, 0, 0, 0, 0, 0, 1, 1, 1)
                : new EvaluatedBonePose(0, 0, 0, bone.getInitialRotX(), bone.getInitialRotY(), bone.getInitialRotZ(), 1, 1, 1);
    }

    /** Queries a keyframe can read: the clip time, the animatable's clock, the entity and, on the client, render state. */
    private static MolangRuntime.Context context(@Nullable AnimationState<?> state, double animSeconds, double tick) {
        // Room for the clip clock, the entity and the render provider.
        List<MolangQueryProvider> providers = new ArrayList<>(3);
        providers.add(new MolangQueryProvider() {
            @Override
            public MolangRuntime.MolangValue getQueryValue(String path) {
                return switch (path) {
                    case "query.anim_time" -> MolangRuntime.MolangValue.number(animSeconds);
                    // Tick 100 gives life_time 5.0; anim_time is clip-local, such as a loop's
                    // wrapped time.
                    case "query.life_time" -> MolangRuntime.MolangValue.number(tick / 20.0);
                    default -> null;
                };
            }
        });
        // Entity queries only apply when the animatable is an entity.
        if (state != null && state.getAnimatable() instanceof Entity entity) {
            providers.add(new MolangEntityQueryProvider<>(entity, state));
        }
        // Read the volatile once so the null check and apply use the same factory.
        Function<AnimationState<?>, ? extends MolangQueryProvider> factory = renderQueryProviderFactory;
        if (state != null && factory != null) {
            providers.add(factory.apply(state));
        }
        return new MolangRuntime.Context(providers, new HashMap<>());
    }

    /**
     * Index order position 0-2, rotation 3-5, scale 6-8 is what sample and the blend math rely on.
     */
    private static float[] toArray(EvaluatedBonePose pose) {
        return new float[] {pose.positionX(), pose.positionY(), pose.positionZ(), pose.rotationX(), pose.rotationY(), pose.rotationZ(),
                pose.scaleX(), pose.scaleY(), pose.scaleZ()};
    }

    private static void add(float[] sum, EvaluatedBonePose pose, float factor) {
        float[] values = toArray(pose);
        // A factor of 1 sums for averaging, and -blend and blend make the crossfade.
        for (int i = 0; i < 9; i++) sum[i] += values[i] * factor;
    }

    /**
     * Averaging divides by the layer count, scale too: scales 1 and 3 give 2; a divisor of 1 just
     * converts back.
     */
    private static EvaluatedBonePose fromArray(float[] values, float divisor) {
        return new EvaluatedBonePose(values[0] / divisor, values[1] / divisor, values[2] / divisor, values[3] / divisor, values[4] / divisor,
                values[5] / divisor, values[6] / divisor, values[7] / divisor, values[8] / divisor);
    }
}
