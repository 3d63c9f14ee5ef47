/*
 * Singleton description of the example dragon model. It gives fixed geo, texture and animation
 * identifiers built with ChaosLib.id and a bounding radius of 5.0. The private constructor leaves
 * INSTANCE as the only object, and the accessors never change what they return.
 */
package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

import net.minecraft.class_2960;

public final class DragonMobModelExample implements ChaosRetainedModel {
    public static final DragonMobModelExample INSTANCE = new DragonMobModelExample();

    // Example-only placeholder resources. Replace these with your mod's real geo,
    // texture, and animation files before shipping an entity that consumes them.
    public static final class_2960 MODEL = ChaosLib.id("geo/example_dragon.geo.json");
    public static final class_2960 TEXTURE = ChaosLib.id("textures/entity/example_dragon.png");
    /**
     * The animation path follows the same folder layout as the other example models.
     */
    public static final class_2960 ANIMATION = ChaosLib.id("animations/example_dragon.animation.json");

    private DragonMobModelExample() {
    }

    @Override
    public class_2960 model() {
        return MODEL;
    }

    @Override
    public class_2960 texture() {
        return TEXTURE;
    }

    @Override
    public class_2960 animation() {
        return ANIMATION;
    }

    @Override
    public float boundingRadius() {
        // Returns 5.0, the largest radius among the example models shown.
        return 5.0F;
    }
}
