package dev.fentanix.chaoslib.common.client.animation;

import dev.fentanix.chaoslib.common.molang.MolangRuntime;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The clips of one {@code .animation.json} file. Each clip has a length, a loop mode and, per bone, rotation (degrees),
 * position (pixels) and scale channels of keyframes whose components are numbers or Molang expressions.
 */
public final class GeoAnimationData {
    private final Map<String, AnimationClip> clips;

    public GeoAnimationData(Map<String, AnimationClip> clips) {
        // Map.copyOf rejects null keys and values, and it does not keep the loader's insertion
        // order, so clips() iterates in no fixed order.
        this.clips = Map.copyOf(clips);
    }

    @Nullable
    public AnimationClip get(String name) {
        return clips.get(name);
    }

    public Map<String, AnimationClip> clips() {
        return clips;
    }

    public enum LoopMode {
        PLAY_ONCE,
        LOOP,
        HOLD_ON_LAST_FRAME
    }

    /** How a segment moves from its keyframe to the next. */
    public enum LerpMode {
        LINEAR,
        CATMULLROM,
        /** Holds the keyframe's value until the next keyframe. */
        STEP
    }

    public record AnimationClip(String name, float lengthSeconds, LoopMode loopMode, Map<String, BoneAnimation> bones) {
        public boolean loop() {
            // HOLD_ON_LAST_FRAME also returns false here; only LOOP counts as looping.
            return loopMode == LoopMode.LOOP;
        }
    }

    public record BoneAnimation(@Nullable Channel rotation, @Nullable Channel position, @Nullable Channel scale) {
    }

    /** Three components, each a constant or a Molang expression. */
    public record Value(MolangRuntime.Expression x, MolangRuntime.Expression y, MolangRuntime.Expression z) {
        /**
         * Writes three slots, out[offset] to out[offset + 2].
         */
        void evaluate(MolangRuntime.Context context, double[] out, int offset) {
            out[offset] = x.evaluateNumber(context);
            out[offset + 1] = y.evaluateNumber(context);
            out[offset + 2] = z.evaluateNumber(context);
        }
    }

    /** A keyframe; {@code pre} is the value arriving at it, {@code post} the value leaving it. */
    public record Keyframe(double time, Value pre, Value post, LerpMode lerpMode) {
    }

    /** Keyframes sorted by time. */
    public record Channel(List<Keyframe> keyframes) {
        /**
         * The channel's value at {@code seconds}: before the first keyframe its {@code pre}, after the last its
         * {@code post}; between two keyframes the segment follows the mode of the keyframe it leaves.
         */
        public void sample(double seconds, MolangRuntime.Context context, double[] out) {
            List<Keyframe> frames = keyframes;
            // A channel must have at least one keyframe; the loader rejects empty channels before
            // this is reached.
            Keyframe first = frames.get(0);
            if (seconds <= first.time()) {
                first.pre().evaluate(context, out, 0);
                return;
            }
            int last = frames.size() - 1;
            if (seconds >= frames.get(last).time()) {
                frames.get(last).post().evaluate(context, out, 0);
                return;
            }
            int index = 0;
            while (frames.get(index + 1).time() <= seconds) index++;
            Keyframe from = frames.get(index);
            Keyframe to = frames.get(index + 1);
            if (from.lerpMode() == LerpMode.STEP) {
                from.post().evaluate(context, out, 0);
                return;
            }
            // The denominator is positive. For example, from = 1.0, to = 2.0 and seconds = 1.25
            // give alpha = 0.25.
            double alpha = (seconds - from.time()) / (to.time() - from.time());
            // The slots hold four points: 0..2 the previous keyframe's post, 3..5 from.post, 6..8
            // to.pre and 9..11 the next keyframe's pre.
            double[] points = new double[12];
            from.post().evaluate(context, points, 3);
            to.pre().evaluate(context, points, 6);
            if (from.lerpMode() == LerpMode.LINEAR) {
                // For example, going from 0 to 90 at alpha 0.25 gives 22.5.
                for (int i = 0; i < 3; i++) out[i] = points[3 + i] + (points[6 + i] - points[3 + i]) * alpha;
                return;
            }
            (index > 0 ? frames.get(index - 1).post() : from.post()).evaluate(context, points, 0);
            (index + 2 <= last ? frames.get(index + 2).pre() : to.pre()).evaluate(context, points, 9);
            for (int i = 0; i < 3; i++) {
                out[i] = catmullRom(alpha, points[i], points[3 + i], points[6 + i], points[9 + i]);
            }
        }

        private static double catmullRom(double t, double p0, double p1, double p2, double p3) {
            // The curve passes through p1 at t = 0 and through p2 at t = 1.
            return 0.5 * (2.0 * p1 + (p2 - p0) * t + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t * t + (3.0 * p1 - p0 - 3.0 * p2 + p3) * t * t * t);
        }
    }
}
