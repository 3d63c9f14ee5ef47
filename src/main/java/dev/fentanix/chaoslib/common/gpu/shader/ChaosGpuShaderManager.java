package dev.fentanix.chaoslib.common.gpu.shader;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.render.ChaosShaderRegistry;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The world core shaders ChaosLib draws with: the skinned entity shader of the legacy backend. */
@ClientOnly
public final class ChaosGpuShaderManager {
    public static final ResourceLocation SKINNED_ENTITY = ChaosLib.id("chaos_skinned_entity");
    /** Its sources, as the game loads them for {@link #SKINNED_ENTITY}. */
    public static final String SKINNED_ENTITY_VERTEX = "assets/chaoslib/shaders/core/chaos_skinned_entity.vsh";
    public static final String SKINNED_ENTITY_FRAGMENT = "assets/chaoslib/shaders/core/chaos_skinned_entity.fsh";

    @Nullable
    private static ShaderInstance skinnedEntity;

    private ChaosGpuShaderManager() {
    }

    public static void registerShaders(ChaosShaderRegistry registry) {
        // The loaded instance arrives through the callback and replaces any earlier one each time
        // the registry passes a shader over.
        registry.register(SKINNED_ENTITY, DefaultVertexFormat.NEW_ENTITY, shader -> skinnedEntity = shader);
    }

    /** The loaded skinned entity shader, or null before the game loaded it. */
    @Nullable
    public static ShaderInstance getSkinnedEntityShader() {
        // While this is null, the dispatcher compiles and uses its own program from the same
        // source paths.
        return skinnedEntity;
    }
}
