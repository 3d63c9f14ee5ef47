/*
 * Immutable render data for one pass: model, texture, material mode, optional animation and clip,
 * speed, bounding radius, tint, a position-phase flag and transition ticks. Two factories cover
 * the animated and fixed-pose cases, both with cutout material and no tint. withTransitionTicks
 * derives a copy that changes only that one field.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosMaterial;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Immutable render data resolved for one pass of a retained entity. */
public record ChaosRetainedEntityAppearance(ResourceLocation model, ResourceLocation texture,
                                      ChaosMaterial.Mode materialMode,
                                      @Nullable ResourceLocation animation,
                                      @Nullable String clip,
                                      float animationSpeed, float boundingRadius,
                                      int tint, boolean phaseByPosition, int transitionTicks) {
    /**
     * The -1 sentinel both factories use for "no tint". As an ARGB int it has the same bits as
     * opaque white.
     */
    public static final int NO_TINT = -1;

    public static ChaosRetainedEntityAppearance animated(ResourceLocation model,
            ResourceLocation texture, ResourceLocation animation, String clip, float radius) {
        // Animated appearances use speed 1.0, phaseByPosition set to true and zero transition
        // ticks.
        return new ChaosRetainedEntityAppearance(model, texture,
                ChaosMaterial.Mode.CUTOUT, animation, clip, 1.0F, radius, NO_TINT, true, 0);
    }

    public static ChaosRetainedEntityAppearance fixedPose(ResourceLocation model,
            ResourceLocation texture, float radius) {
        // Fixed poses carry no animation or clip, with speed 0.0 and phaseByPosition set to false.
        return new ChaosRetainedEntityAppearance(model, texture,
                ChaosMaterial.Mode.CUTOUT, null, null, 0.0F, radius, NO_TINT, false, 0);
    }

    /**
     * Returns a new record and leaves this one unchanged.
     */
    public ChaosRetainedEntityAppearance withTransitionTicks(int transitionTicks) {
        return new ChaosRetainedEntityAppearance(this.model, this.texture,
                this.materialMode, this.animation, this.clip, this.animationSpeed,
                this.boundingRadius, this.tint, this.phaseByPosition, transitionTicks);
    }
    public @Nullable ResourceLocation animation() {
        return this.animation;
    }
    public @Nullable String clip() {
        return this.clip;
    }
}
