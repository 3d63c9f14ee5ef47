/*
 * Singleton description of the trident model. The geometry comes from the ChaosLib namespace while
 * the texture comes from the minecraft namespace. It declares no animation, so callers of
 * animation() must handle null. The bounding radius is fixed at 2.1.
 */
package dev.fentanix.chaoslib.common.api.example.model;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedModel;
import dev.fentanix.chaoslib.common.util.IdentifierUtil;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class TridentProjectileModelExample implements ChaosRetainedModel {
    public static final TridentProjectileModelExample INSTANCE = new TridentProjectileModelExample();

    private static final class_2960 MODEL = ChaosLib.id("geo/example_trident.geo.json");
    /**
     * Built through IdentifierUtil.id with an explicit namespace rather than ChaosLib.id, because
     * the texture lives outside the library's namespace.
     */
    private static final class_2960 TEXTURE = IdentifierUtil.id("minecraft", "textures/entity/trident.png");

    private TridentProjectileModelExample() {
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
    @Nullable
    public class_2960 animation() {
        // Marked @Nullable, and always null here, since the shaft pose is written by the entity
        // itself.
        return null;
    }

    @Override
    public float boundingRadius() {
        return 2.1F;
    }
}
