/*
 * Describes the model, texture and animation resources for the animated entity example, as a
 * singleton that ChaosRetainedModel consumers query. Each accessor returns a fixed resource
 * location built once through ChaosLib.id when the class loads.
 */
package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

import net.minecraft.resources.ResourceLocation;

public final class AnimatedEntityModelExample implements ChaosRetainedModel {

    /**
     * Shared instance. The private constructor below keeps it the only one.
     */
    public static final AnimatedEntityModelExample INSTANCE = new AnimatedEntityModelExample();
    public static final ResourceLocation MODEL = ChaosLib.id("geo/example_animated_entity.geo.json");
    public static final ResourceLocation TEXTURE = ChaosLib.id("textures/entity/example_animated_entity.png");
    public static final ResourceLocation ANIMATION = ChaosLib.id("animations/example_animated_entity.animation.json");

    private AnimatedEntityModelExample() {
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
     * The radius is fixed at 1.5 blocks. It is smaller than the dragon's 5.0 and the multipart
     * mob's 2.5.
     */
    @Override
    public float boundingRadius() {
        return 1.5F;
    }
}
