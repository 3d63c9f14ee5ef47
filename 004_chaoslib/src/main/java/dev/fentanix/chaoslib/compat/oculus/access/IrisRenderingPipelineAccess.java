/*
 * Declares typed access to a rendering pipeline's program set and to two shader-building calls.
 * Each call takes a name, a program source and a program id plus alpha, vertex format and flag
 * settings, and returns a ShaderInstance.
 */
package dev.fentanix.chaoslib.compat.oculus.access;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.renderer.ShaderInstance;

public interface IrisRenderingPipelineAccess {
    ProgramSet getProgramSet();

    ShaderInstance invokeCreateShaderInternal(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest fallbackAlpha,
            VertexFormat vertexFormat,
            FogMode fogMode,
            boolean isIntensity,
            boolean isFullbright,
            boolean isText,
            boolean isGlint
    ) throws IOException;

    /**
     * Shadow counterpart of the call above: it takes no FogMode and no glint flag, and like that
     * call it may throw IOException, which callers must handle.
     */
    ShaderInstance invokeCreateShadowShaderInternal(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest fallbackAlpha,
            VertexFormat vertexFormat,
            boolean isIntensity,
            boolean isFullbright,
            boolean isText
    ) throws IOException;
}
