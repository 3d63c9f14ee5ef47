/*
 * Supplies the dragon example's model, texture and animation locations as a singleton
 * ChaosRetainedModel. The locations are built once through ChaosLib.id, and the accessors return
 * them unchanged.
 */
package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

import net.minecraft.resources.ResourceLocation;

public final class DragonMobModelExample implements ChaosRetainedModel {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final DragonMobModelExample INSTANCE = new DragonMobModelExample();
    public static final ResourceLocation MODEL = ChaosLib.id("geo/example_dragon.geo.json");
    public static final ResourceLocation TEXTURE = ChaosLib.id("textures/entity/example_dragon.png");
    public static final ResourceLocation ANIMATION = ChaosLib.id("animations/example_dragon.animation.json");

    private DragonMobModelExample() {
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
     * At 5.0, this is the largest bounding radius among the example models.
     */
    @Override
    public float boundingRadius() {
        return 5.0F;
    }
}
