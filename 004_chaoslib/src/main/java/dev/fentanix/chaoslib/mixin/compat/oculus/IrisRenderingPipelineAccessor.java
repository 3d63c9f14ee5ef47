package dev.fentanix.chaoslib.mixin.compat.oculus;

import com.mojang.blaze3d.vertex.VertexFormat;

import dev.fentanix.chaoslib.compat.oculus.access.IrisRenderingPipelineAccess;

import java.io.IOException;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Accessor + Invoker for {@link IrisRenderingPipeline}.
 *
 * <p><b>Accessor fields:</b></p>
 * <ul>
 *   <li>{@link #getProgramSet()} — returns the {@link ProgramSet}
 *       passed to the constructor, captured via {@code @Inject}.</li>
 * </ul>
 *
 * <p><b>Invoker methods:</b></p>
 * <p>{@link Invoker} stubs for Iris's {@code createShader} and
 * {@code createShadowShader}, both of which return a {@link ShaderInstance}.</p>
 */
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class IrisRenderingPipelineAccessor
        implements IrisRenderingPipelineAccess {

    /** The ProgramSet captured during construction via @Inject. */
    @Unique
    private ProgramSet chaoslib$programSet;

    // ── Field accessors ─────────────────────────────────────────────────

    /**
     * Called when the {@code IrisRenderingPipeline} is constructed.
     * Captures the {@link ProgramSet} parameter so we can access it later.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void chaoslib$captureProgramSet(ProgramSet programSet, CallbackInfo ci) {
        // Runs at TAIL, so the field is only set once the constructor body has finished; anything
        // reading getProgramSet while the constructor is still running gets null. The handler's
        // ProgramSet parameter must match the constructor's parameter list, or the injection will
        // not apply.
        this.chaoslib$programSet = programSet;
    }

    /**
     * Mixin merges this method into IrisRenderingPipeline, so callers reach it by casting a
     * pipeline instance to IrisRenderingPipelineAccess.
     */
    @Override
    public ProgramSet getProgramSet() {
        // Returns the same reference that was passed to the constructor, not a copy, so changes
        // made through it are seen by the pipeline too.
        return this.chaoslib$programSet;
    }

    // ── Method invokers ─────────────────────────────────────────────────

    /**
     * Invoke {@code IrisRenderingPipeline.createShader(String, ProgramSource,
     * ProgramId, AlphaTest, VertexFormat, FogMode, boolean, boolean, boolean, boolean)}
     * via the Mixin-generated accessor.
     */
    @Override
    @Invoker("createShader")
    public abstract ShaderInstance invokeCreateShaderInternal(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest alphaTestOverride,
            VertexFormat vertexFormatOverride,
            FogMode fogModeOverride,
            boolean isIntensity,
            boolean isMinecraftEntity,
            boolean hasFeature,
            boolean isFallback
    ) throws IOException;

    /**
     * Invoke {@code IrisRenderingPipeline.createShadowShader(String, ProgramSource,
     * ProgramId, AlphaTest, VertexFormat, boolean, boolean, boolean)}
     * via the Mixin-generated accessor.
     */
    @Override
    @Invoker("createShadowShader")
    public abstract ShaderInstance invokeCreateShadowShaderInternal(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest alphaTestOverride,
            VertexFormat vertexFormatOverride,
            boolean isIntensity,
            boolean isMinecraftEntity,
            boolean isFallback
    ) throws IOException;
}
