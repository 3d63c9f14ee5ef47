/*
 * Bundles what a population renderer needs per state: model, instance layout, entity-to-state
 * function, pose and resource selectors, radius, tint and render passes. The Builder seeds the
 * model, animation and radius selectors from the ChaosRetainedModel, defaults tint to NO_TINT and
 * layout to STANDARD, and requires state and pose. appearance() then combines one pass's material
 * with the state's pose and selectors into a ChaosRetainedEntityAppearance.
 */
package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityAppearance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;

/** Per-population render metadata assembled once and kept by the renderer. */
public record ChaosRetainedDefinition<E, S>(
        ChaosRetainedModel model,
        ChaosInstanceLayout instanceLayout,
        Function<E, S> state,
        Function<S, ChaosRenderPose> pose,
        Function<S, ResourceLocation> modelResource,
        Function<S, ResourceLocation> animationResource,
        ToDoubleFunction<S> boundingRadius,
        ToIntFunction<S> tint,
        boolean phaseByPosition,
        List<ChaosRenderPass<S>> passes
) {
    public ChaosRetainedDefinition {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(instanceLayout, "instanceLayout");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(tint, "tint");
        Objects.requireNonNull(modelResource, "modelResource");
        Objects.requireNonNull(animationResource, "animationResource");
        Objects.requireNonNull(boundingRadius, "boundingRadius");
        // List.copyOf rejects a null list or null elements and detaches the record from the
        // builder's mutable list, so later pass() calls on the same builder don't change a built
        // definition.
        passes = List.copyOf(passes);
        // Passes are checked after the copy, so a builder with no passes fails here at build().
        if (passes.isEmpty()) throw new IllegalArgumentException("A population renderer requires at least one pass");
    }

    public static <E, S> Builder<E, S> builder(ChaosRetainedModel model) {
        return new Builder<>(model);
    }

    /** Builds the appearance of one pass for the given state. */
    public ChaosRetainedEntityAppearance appearance(S state, ChaosRenderPass<S> pass) {
        // The pose selector runs once per call, and its clip name, speed and transition ticks are
        // copied into the appearance.
        ChaosRenderPose selected = pose.apply(state);
        ChaosMaterial material = pass.material(state);
        // Only the model selector's result is null-checked; the animation resource may be null,
        // matching the @Nullable ChaosRetainedModel.animation() default, and the radius is
        // narrowed from double to float.
        return new ChaosRetainedEntityAppearance(
                Objects.requireNonNull(modelResource.apply(state), "model selector returned null"),
                material.texture(),
                material.mode(),
                animationResource.apply(state),
                selected.clipName(),
                selected.animationSpeed(),
                (float) boundingRadius.applyAsDouble(state),
                tint.applyAsInt(state),
                phaseByPosition,
                selected.transitionTicks()
        );
    }

    public static final class Builder<E, S> {
        private final ChaosRetainedModel model;
        private ChaosInstanceLayout layout = ChaosInstanceLayout.STANDARD;
        private Function<E, S> state;
        private Function<S, ChaosRenderPose> pose;
        private Function<S, ResourceLocation> modelResource;
        private Function<S, ResourceLocation> animationResource;
        private ToDoubleFunction<S> boundingRadius;
        /**
         * Untinted unless tint() is called.
         */
        private ToIntFunction<S> tint = ignored -> ChaosRetainedEntityAppearance.NO_TINT;
        private boolean phaseByPosition;
        private final List<ChaosRenderPass<S>> passes = new ArrayList<>();

        private Builder(ChaosRetainedModel model) {
            this.model = Objects.requireNonNull(model, "model");
            // Default selectors ignore the state and return the model's fixed resources and
            // radius, so a single-model population needs no selector calls.
            this.modelResource = ignored -> model.model();
            this.animationResource = ignored -> model.animation();
            this.boundingRadius = ignored -> model.boundingRadius();
        }

        public Builder<E, S> instanceLayout(ChaosInstanceLayout layout) {
            this.layout = Objects.requireNonNull(layout, "layout");
            return this;
        }

        public Builder<E, S> state(Function<E, S> state) {
            this.state = Objects.requireNonNull(state, "state");
            return this;
        }

        public Builder<E, S> pose(Function<S, ChaosRenderPose> pose) {
            this.pose = Objects.requireNonNull(pose, "pose");
            return this;
        }

        public Builder<E, S> tint(ToIntFunction<S> tint) {
            this.tint = Objects.requireNonNull(tint, "tint");
            return this;
        }

        public Builder<E, S> modelResource(Function<S, ResourceLocation> modelResource) {
            this.modelResource = Objects.requireNonNull(modelResource, "modelResource");
            return this;
        }

        public Builder<E, S> animationResource(Function<S, ResourceLocation> animationResource) {
            this.animationResource = Objects.requireNonNull(animationResource, "animationResource");
            return this;
        }

        public Builder<E, S> boundingRadius(ToDoubleFunction<S> boundingRadius) {
            this.boundingRadius = Objects.requireNonNull(boundingRadius, "boundingRadius");
            return this;
        }

        public Builder<E, S> phaseByPosition(boolean phaseByPosition) {
            this.phaseByPosition = phaseByPosition;
            return this;
        }

        /**
         * Passes keep insertion order, and adding the same pass twice keeps both entries.
         */
        public Builder<E, S> pass(ChaosRenderPass<S> pass) {
            this.passes.add(Objects.requireNonNull(pass, "pass"));
            return this;
        }

        public ChaosRetainedDefinition<E, S> build() {
            // state and pose have no defaults, so build() fails fast with an exception naming
            // whichever was never set; the builder can be reused because the record copies the
            // pass list.
            return new ChaosRetainedDefinition<>(
                    model,
                    layout,
                    Objects.requireNonNull(state, "state"),
                    Objects.requireNonNull(pose, "pose"),
                    modelResource,
                    animationResource,
                    boundingRadius,
                    tint,
                    phaseByPosition,
                    passes
            );
        }
    }
}
