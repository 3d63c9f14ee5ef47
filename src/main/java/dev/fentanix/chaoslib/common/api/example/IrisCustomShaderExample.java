package dev.fentanix.chaoslib.common.api.example;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.render.ChaosShaderRegistry;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Example of a mod's own core shader next to a shader pack: an entity shader, {@code shaders/core/example_iris_custom},
 * registered with the game through ChaosLib's shader registry and kept once the game has loaded it.
 */
@ClientOnly
public final class IrisCustomShaderExample {
    /**
     * Resolves to chaoslib:example_iris_custom.
     */
    public static final ResourceLocation SHADER = ChaosLib.id("example_iris_custom");

    /**
     * Null until the registry's load callback runs.
     */
    @Nullable
    private static ShaderInstance shader;

    private IrisCustomShaderExample() {
    }

    public static void registerShader(ChaosShaderRegistry registry) {
        // The callback stores whatever instance the registry hands over. A later callback replaces
        // the instance held here.
        registry.register(SHADER, DefaultVertexFormat.NEW_ENTITY, loaded -> shader = loaded);
    }

    /** The loaded shader, or null before the game loaded it. */
    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }
}
