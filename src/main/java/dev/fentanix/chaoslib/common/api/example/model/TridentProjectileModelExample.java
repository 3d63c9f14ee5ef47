package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;
import dev.fentanix.chaoslib.common.util.IdentifierUtil;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Static trident-projectile model example: {@code geo/example_trident.geo.json}, textured with the
 * vanilla trident texture referenced from the {@code minecraft} namespace.
 */
public final class TridentProjectileModelExample implements ChaosRetainedModel {

    /**
     * Only INSTANCE is public here; MODEL and TEXTURE are private, unlike the other model
     * examples.
     */
    public static final TridentProjectileModelExample INSTANCE = new TridentProjectileModelExample();
    private static final ResourceLocation MODEL = ChaosLib.id("geo/example_trident.geo.json");
    /**
     * Resolved in the minecraft namespace rather than through ChaosLib.id, so the vanilla texture
     * is reused.
     */
    private static final ResourceLocation TEXTURE = IdentifierUtil.id("minecraft", "textures/entity/trident.png");

    /**
     * Private so INSTANCE stays the only instance.
     */
    private TridentProjectileModelExample() {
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
    public @Nullable ResourceLocation animation() {
        // The trident projectile is static; no animation clip needed.
        return null;
    }

    @Override
    public float boundingRadius() {
        // Fixed radius of 2.1 for every trident using this model.
        return 2.1F;
    }
}
