package dev.fentanix.chaoslib.common.engine.render;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** Minimal authored contract needed by {@link ChaosRetainedDefinition.Builder}. */
public interface ChaosRetainedModel {
    class_2960 model();

    class_2960 texture();

    /**
     * When null, the builder's default animation selector returns null for every state.
     */
    @Nullable
    class_2960 animation();

    float boundingRadius();
}
