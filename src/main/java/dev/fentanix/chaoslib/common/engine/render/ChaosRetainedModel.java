package dev.fentanix.chaoslib.common.engine.render;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Base model, texture and animation resources of a retained renderer. */
public interface ChaosRetainedModel {
    ResourceLocation model();

    /**
     * Stateful entity renderers use this texture for their default cutout "body" pass.
     */
    ResourceLocation texture();

    @Nullable ResourceLocation animation();

    float boundingRadius();
}
