/*
 * Immutable description of one retained GPU appearance: model, texture, material mode, an optional
 * animation and clip, playback speed, bounding radius, tint, whether a position-based phase is
 * applied, and transition ticks. Two factories fill the common shapes, and withTransitionTicks
 * copies one with a new transition. Because it is a record, instances with equal fields are equal,
 * so identical appearances share one cached draw slot in the manager.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosMaterial;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * One retained GPU appearance resolved from an entity.
 */
public record ChaosRetainedEntityAppearance(
    class_2960 model,
    class_2960 texture,
    ChaosMaterial.Mode materialMode,
    @Nullable class_2960 animation,
    @Nullable String clip,
    float animationSpeed,
    float boundingRadius,
    int tint,
    boolean phaseByPosition,
    int transitionTicks
) {

    /**
     * Tint value that both factories pass when the caller gives no tint.
     */
    public static final int NO_TINT = -1;

    /**
     * Cutout appearance that plays the clip at speed 1 with no tint and no transition;
     * phaseByPosition is true, so each instance is offset by a phase derived from its block
     * position.
     */
    public static ChaosRetainedEntityAppearance animated(
        class_2960 model,
        class_2960 texture,
        class_2960 animation,
        String clip,
        float boundingRadius
    ) {
        return new ChaosRetainedEntityAppearance(
            model,
            texture,
            ChaosMaterial.Mode.CUTOUT,
            animation,
            clip,
            1f,
            boundingRadius,
            NO_TINT,
            true,
            0
        );
    }

    /**
     * Static cutout appearance with no animation or clip, speed 0 and no position phase, so the
     * manager computes a clip length of 0 and a GPU speed of 0.
     */
    public static ChaosRetainedEntityAppearance fixedPose(
        class_2960 model,
        class_2960 texture,
        float boundingRadius
    ) {
        return new ChaosRetainedEntityAppearance(
            model,
            texture,
            ChaosMaterial.Mode.CUTOUT,
            null,
            null,
            0f,
            boundingRadius,
            NO_TINT,
            false,
            0
        );
    }

    /**
     * Returns a copy that differs only in transitionTicks and leaves the receiver unchanged.
     */
    public ChaosRetainedEntityAppearance withTransitionTicks(int transitionTicks) {
        return new ChaosRetainedEntityAppearance(
            model,
            texture,
            materialMode,
            animation,
            clip,
            animationSpeed,
            boundingRadius,
            tint,
            phaseByPosition,
            transitionTicks
        );
    }
}
