/*
 * Gives the multipart mob example's model, texture and animation locations as a single shared
 * ChaosRetainedModel. The three locations are built once through ChaosLib.id and returned as they
 * are.
 */
package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

import net.minecraft.resources.ResourceLocation;

public final class MultipartMobModelExample implements ChaosRetainedModel {

    /**
     * All users share this instance, since the constructor is private.
     */
    public static final MultipartMobModelExample INSTANCE = new MultipartMobModelExample();
    public static final ResourceLocation MODEL = ChaosLib.id("geo/example_multipart_entity.geo.json");
    public static final ResourceLocation TEXTURE = ChaosLib.id("textures/entity/example_multipart_entity.png");
    public static final ResourceLocation ANIMATION = ChaosLib.id("animations/example_multipart_entity.animation.json");

    private MultipartMobModelExample() {
    }

    @Override
    public ResourceLocation model() {
        return MODEL;
    }

    @Override
    public ResourceLocation texture() {
        return TEXTURE;
    }

    @Override
    public ResourceLocation animation() {
        return ANIMATION;
    }

    /**
     * The radius is 2.5. That sits between the animated entity's 1.5 and the dragon's 5.0.
     */
    @Override
    public float boundingRadius() {
        return 2.5F;
    }
}
