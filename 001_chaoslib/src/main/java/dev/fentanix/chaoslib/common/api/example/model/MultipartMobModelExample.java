/*
 * Singleton description of the multipart example model. It exposes its three ChaosLib identifiers
 * as public constants and returns them from the model, texture and animation accessors, with a
 * fixed bounding radius of 2.5. The private constructor keeps INSTANCE as the only object.
 */
package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;

import net.minecraft.class_2960;

public final class MultipartMobModelExample implements ChaosRetainedModel {
    public static final MultipartMobModelExample INSTANCE = new MultipartMobModelExample();

    public static final class_2960 MODEL = ChaosLib.id("geo/example_multipart_entity.geo.json");
    public static final class_2960 TEXTURE = ChaosLib.id("textures/entity/example_multipart_entity.png");
    public static final class_2960 ANIMATION = ChaosLib.id("animations/example_multipart_entity.animation.json");

    private MultipartMobModelExample() {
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
        // Returns 2.5, between the animated example at 1.5 and the dragon at 5.0.
        return 2.5F;
    }
}
