package dev.fentanix.chaoslib.common.platform.render;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Registers a core shader; {@code onLoaded} receives each (re)loaded instance. */
@FunctionalInterface
public interface ChaosShaderRegistry {
    /**
     * Keep only the latest instance handed to onLoaded; earlier ones belong to a previous load.
     */
    void register(ResourceLocation id, VertexFormat format, Consumer<ShaderInstance> onLoaded);
}
