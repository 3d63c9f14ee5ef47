/*
 * Hooks into Fabric's model loading after baking. If a baked model's source is a class_793 whose
 * resource id is registered in StaticGeoModelRegistry, the model Fabric baked is discarded.
 * StaticGeoModelBaker then bakes a new one from the same source, baker, texture getter and
 * settings. Every other model passes through unchanged.
 */
package dev.fentanix.chaoslib.platform.fabric.model;

import dev.fentanix.chaoslib.client.model.baked.StaticGeoBakeContext;
import dev.fentanix.chaoslib.client.model.baked.StaticGeoModelBaker;
import dev.fentanix.chaoslib.model.baked.StaticGeoModelRegistry;
import dev.fentanix.chaoslib.platform.ClientOnly;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.class_1087;
import net.minecraft.class_2960;
import net.minecraft.class_4730;
import net.minecraft.class_793;
import net.minecraft.class_806;
import net.minecraft.class_809;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Replaces models registered as static ChaosLib models after Fabric's bake step. */
@ClientOnly
public final class FabricStaticGeoModelPlugin {

    private FabricStaticGeoModelPlugin() {
    }

    public static void register() {
        // Adds the after-bake modifier through a loading plugin, which only affects model loads
        // that happen after registration.
        ModelLoadingPlugin.register(pluginContext -> pluginContext.modifyModelAfterBake()
                .register(FabricStaticGeoModelPlugin::bakeStaticGeoModel));
    }

    @Nullable
    private static class_1087 bakeStaticGeoModel(@Nullable class_1087 model, ModelModifier.AfterBake.Context context) {
        class_2960 modelId = context.resourceId();
        // Models with no resource id, or whose unbaked source is not a class_793, are returned
        // exactly as Fabric baked them, including null.
        if (modelId == null || !(context.sourceModel() instanceof class_793 blockModel)) {
            return model;
        }
        if (StaticGeoModelRegistry.lookup(modelId) == null) {
            return model;
        }

        // The incoming model is ignored on this path, and the new bake reads names, textures and
        // transforms through FabricBakeContext.
        return StaticGeoModelBaker.bake(
                new FabricBakeContext(modelId, blockModel),
                context.baker(),
                context.textureGetter(),
                context.settings(),
                class_806.field_4292
        );
    }

    /**
     * Adapts the unbaked class_793 to StaticGeoBakeContext, so the baker reads material names,
     * ambient occlusion and transforms without depending on that class directly.
     */
    private record FabricBakeContext(class_2960 modelId, class_793 source) implements StaticGeoBakeContext {

        @Override
        public String modelName() {
            return modelId.toString();
        }

        @Override
        public boolean hasMaterial(String name) {
            return source.method_3432(name);
        }

        @Override
        public class_4730 material(String name) {
            return source.method_24077(name);
        }

        @Override
        public boolean useAmbientOcclusion() {
            return source.method_3444();
        }

        @Override
        public boolean isGui3d() {
            return source.method_24298().method_24299();
        }

        @Override
        public boolean useBlockLight() {
            return source.method_24298().method_24299();
        }

        @Override
        @Nullable
        public class_809 transforms() {
            return source.method_3443();
        }

        @Override
        public Matrix4f rootTransform() {
            // Returns a new identity matrix on every call, so a bake that changes it affects no
            // other bake.
            return new Matrix4f();
        }
    }
}
