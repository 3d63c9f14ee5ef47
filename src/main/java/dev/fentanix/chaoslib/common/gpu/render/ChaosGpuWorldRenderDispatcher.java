package dev.fentanix.chaoslib.common.gpu.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.fentanix.chaoslib.common.engine.ChaosEngineGl;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuAnimationPoseStorage;
import dev.fentanix.chaoslib.common.gpu.debug.ChaosGlDebug;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.gpu.shader.ChaosGpuShaderManager;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Draws single skinned meshes with plain OpenGL 3.3, for GPUs without the retained engine, with the skinned entity core
 * shader ({@link ChaosGpuShaderManager}): the program of the game's loaded instance, or the same sources compiled here
 * while the game has given none. A draw reads its bone
 * matrices from an uploaded pose token ({@link ChaosGpuAnimationPoseStorage}) or streams the raw pose data it is given.
 * With the vanilla pipeline each draw happens at once, with the shader colour set just before it; while a shader pack
 * routes Chaos draws, draws wait (their colour captured) for that phase's {@link #flushShaderPackMain}.
 */
@ClientOnly
public final class ChaosGpuWorldRenderDispatcher {
    /**
     * The texture unit of the bone matrix buffer; units 0 and 2 hold Sampler0 and Sampler2.
     */
    private static final int POSE_UNIT = 3;
    /**
     * Identity keys: each mesh object gets its own vertex array, built on its first draw.
     */
    private static final Map<ChaosGpuGeoMesh, Integer> VERTEX_ARRAYS = new IdentityHashMap<>();
    /**
     * Keyed by GL program id, so a game shader that comes back with a new id gets its uniform
     * locations looked up again.
     */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    /**
     * Draws waiting for a shader pack flush, kept in enqueue order.
     */
    private static final List<Draw> DEFERRED = new ArrayList<>();
    /**
     * Zero means the GL object has not been created yet.
     */
    private static int ownProgram;
    private static int rawPoseBuffer;
    private static int rawPoseTexture;

    private ChaosGpuWorldRenderDispatcher() {
    }

    private record Draw(RenderType renderType, ChaosGpuGeoMesh mesh, ResourceLocation texture, Matrix4f pose, int packedLight,
                        Object poseToken, float[] color, ChaosShaderRenderPhase phase) {
    }

    /**
     * Draws {@code mesh} posed by {@code poseToken} (an uploaded pose or raw {@code float[]} matrices) with
     * {@code pose} as its model transform. The emissive texture, normal matrix and blend pose are layers the legacy
     * backend leaves off (null, weight 0); this dispatcher draws the base layer only, and the overlay (hurt flash)
     * texture is not part of it.
     */
    public static void enqueue(RenderType renderType, ChaosGpuGeoMesh mesh, ResourceLocation texture,
                               @Nullable Object emissiveTexture, Matrix4f pose, int packedLight, @Nullable Object normalMatrix,
                               Object poseToken, @Nullable Object blendPoseToken, float blendWeight, int packedOverlay,
                               ChaosShaderRenderPhase phase, float alpha) {
        // The colour is captured now, because a deferred draw runs after the caller's shader
        // colour may have changed. Alpha scales only the alpha channel.
        float[] shaderColor = RenderSystem.getShaderColor();
        float[] color = {shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3] * alpha};
        // A copy, so later changes to the caller's matrix do not reach a deferred draw.
        Draw draw = new Draw(renderType, mesh, texture, new Matrix4f(pose), packedLight, poseToken, color, phase);
        if (ChaosGpuRenderRuntime.isShaderPackPipelineActive()) {
            DEFERRED.add(draw);
        } else {
            draw(draw);
        }
    }

    /** Compiles the skinning program and allocates the raw pose buffer ahead of the first draw. */
    public static void prewarm() {
        program();
        rawPoseTexture();
    }

    /** Draws what waited for the shader pack's pass of {@code phase}. */
    public static void flushShaderPackMain(ChaosShaderRenderPhase phase) {
        List<Draw> ready = new ArrayList<>();
        // ready.add always returns true, so only the phase test decides. Draws of other phases
        // stay queued.
        DEFERRED.removeIf(draw -> draw.phase() == phase && ready.add(draw));
        ready.forEach(ChaosGpuWorldRenderDispatcher::draw);
    }

    private static void draw(Draw draw) {
        Program shader = program();
        // The render type's state is set before all of this draw's GL bindings and cleared after
        // them.
        draw.renderType().setupRenderState();
        ChaosEngineGl.useProgram(shader.id);
        ChaosEngineGl.uniformMatrix4(shader.projection, RenderSystem.getProjectionMatrix());
        ChaosEngineGl.uniformMatrix4(shader.modelView, RenderSystem.getModelViewMatrix());
        ChaosEngineGl.uniformMatrix4(shader.pose, draw.pose());
        ChaosEngineGl.uniformFloat4(shader.color, draw.color()[0], draw.color()[1], draw.color()[2], draw.color()[3]);
        // Low 16 bits and high 16 bits of the packed light; the unsigned shift keeps the high half
        // from being sign-extended.
        GL30.glUniform2i(shader.lightUv, draw.packedLight() & 0xFFFF, draw.packedLight() >>> 16);
        // Fixed directions on every draw, not read from RenderSystem.
        ChaosEngineGl.uniformFloat3(shader.light0, 0.2F, 1.0F, -0.7F);
        ChaosEngineGl.uniformFloat3(shader.light1, -0.2F, 1.0F, 0.7F);
        float[] fogColor = RenderSystem.getShaderFogColor();
        ChaosEngineGl.uniformFloat4(shader.fogColor, fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        ChaosEngineGl.uniformFloat(shader.fogStart, RenderSystem.getShaderFogStart());
        ChaosEngineGl.uniformFloat(shader.fogEnd, RenderSystem.getShaderFogEnd());
        ChaosEngineGl.uniformInt(shader.sampler0, 0);
        ChaosEngineGl.uniformInt(shader.sampler2, 2);
        ChaosEngineGl.uniformInt(shader.poses, POSE_UNIT);
        // Bone matrices are read from the start of whatever buffer is bound.
        ChaosEngineGl.uniformInt(shader.poseBase, 0);

        // Unit 0 is activated last, so the base texture goes to Sampler0 and unit 0 is left active
        // after the draw.
        ChaosEngineGl.bindTextureBuffer(POSE_UNIT, poseTexture(draw.poseToken()));
        ChaosEngineGl.activateTextureUnit(2);
        ChaosEngineGl.bindTexture2D(RenderSystem.getShaderTexture(2));
        ChaosEngineGl.activateTextureUnit(0);
        ChaosEngineGl.bindTexture2D(Minecraft.getInstance().getTextureManager().getTexture(draw.texture()).getId());
        ChaosEngineGl.bindVertexArray(vertexArray(draw.mesh()));
        // Non-indexed triangles, six vertices per quad.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, draw.mesh().getInstancedVertexCount());
        ChaosEngineGl.unbindVertexArray();
        ChaosEngineGl.unbindTextureBuffer(POSE_UNIT);
        ChaosEngineGl.activateTextureUnit(0);
        ChaosEngineGl.useProgram(0);
        draw.renderType().clearRenderState();
        // Runs after every draw, so a GL error is logged under this label.
        ChaosGlDebug.check("ChaosGpuWorldRenderDispatcher.draw");
    }

    /** The texture buffer holding the draw's bone matrices, streaming raw pose data into the shared one. */
    private static int poseTexture(Object poseToken) {
        // An uploaded pose has its own texture buffer and needs no upload here.
        if (poseToken instanceof ChaosGpuAnimationPoseStorage.UploadedPose uploaded) {
            return uploaded.textureId();
        }
        rawPoseTexture();
        // Anything that is not an uploaded pose is cast to float[], and any other type throws
        // ClassCastException. The shared buffer is refilled on each draw.
        ChaosGpuAnimationPoseStorage.fill(rawPoseBuffer, (float[]) poseToken, GL15.GL_STREAM_DRAW);
        return rawPoseTexture;
    }

    private static int rawPoseTexture() {
        if (rawPoseBuffer == 0) {
            rawPoseBuffer = GL15.glGenBuffers();
            // Seeded with one matrix (16 floats, four FLOAT4 texels), so the texture buffer is
            // created over a store that is not empty.
            ChaosGpuAnimationPoseStorage.fill(rawPoseBuffer, new float[16], GL15.GL_STREAM_DRAW);
            rawPoseTexture = ChaosEngineGl.createTextureBuffer(rawPoseBuffer, ChaosEngineGl.TextureBufferFormat.FLOAT4);
        }
        return rawPoseTexture;
    }

    private static int vertexArray(ChaosGpuGeoMesh mesh) {
        // Attributes follow the ChaosGpuGeoMesh layout. The mid uv at byte 32 and the tangent at
        // byte 40 are not bound.
        return VERTEX_ARRAYS.computeIfAbsent(mesh, ignored -> {
            int vertexArray = ChaosEngineGl.createVertexArray();
            int stride = mesh.getVertexStride();
            ChaosEngineGl.bindVertexArray(vertexArray);
            ChaosEngineGl.bindVertexBuffer(mesh.getVertexBufferId());
            ChaosEngineGl.vertexAttribute(0, 3, ChaosEngineGl.AttributeType.FLOAT, false, stride, 0L);
            // Colour bytes are normalised from 0..255 to 0..1.
            ChaosEngineGl.vertexAttribute(1, 4, ChaosEngineGl.AttributeType.UNSIGNED_BYTE, true, stride, 12L);
            ChaosEngineGl.vertexAttribute(2, 2, ChaosEngineGl.AttributeType.FLOAT, false, stride, 16L);
            // An integer attribute, so the bone index reaches the shader as an int and not as a
            // converted float.
            ChaosEngineGl.integerVertexAttribute(3, 1, ChaosEngineGl.AttributeType.SIGNED_INT, stride, 24L);
            // Signed normal bytes are normalised to [-1, 1].
            ChaosEngineGl.vertexAttribute(4, 4, ChaosEngineGl.AttributeType.BYTE, true, stride, 28L);
            ChaosEngineGl.unbindVertexArray();
            ChaosEngineGl.unbindVertexBuffer();
            return vertexArray;
        });
    }

    private static Program program() {
        ShaderInstance loaded = ChaosGpuShaderManager.getSkinnedEntityShader();
        // Uses the game's instance when it has a real program id; otherwise it uses the program
        // compiled here from the same sources.
        int id = loaded != null && loaded.getId() != 0 ? loaded.getId() : ownProgram();
        return PROGRAMS.computeIfAbsent(id, Program::new);
    }

    private static int ownProgram() {
        if (ownProgram == 0) {
            ownProgram = ChaosEngineGl.createDrawProgram(ChaosGpuShaderManager.SKINNED_ENTITY_VERTEX, ChaosGpuShaderManager.SKINNED_ENTITY_FRAGMENT);
        }
        return ownProgram;
    }

    private static final class Program {
        private final int id;
        private final int projection;
        private final int modelView;
        private final int pose;
        private final int color;
        private final int lightUv;
        private final int light0;
        private final int light1;
        private final int fogColor;
        private final int fogStart;
        private final int fogEnd;
        private final int sampler0;
        private final int sampler2;
        private final int poses;
        private final int poseBase;

        /**
         * Locations are looked up once per program id, and the names must match those in the
         * skinned entity shader sources.
         */
        private Program(int id) {
            this.id = id;
            this.projection = ChaosEngineGl.uniformLocation(id, "ProjMat");
            this.modelView = ChaosEngineGl.uniformLocation(id, "ModelViewMat");
            this.pose = ChaosEngineGl.uniformLocation(id, "PoseMat");
            this.color = ChaosEngineGl.uniformLocation(id, "ColorModulator");
            this.lightUv = ChaosEngineGl.uniformLocation(id, "LightUv");
            this.light0 = ChaosEngineGl.uniformLocation(id, "Light0Direction");
            this.light1 = ChaosEngineGl.uniformLocation(id, "Light1Direction");
            this.fogColor = ChaosEngineGl.uniformLocation(id, "FogColor");
            this.fogStart = ChaosEngineGl.uniformLocation(id, "FogStart");
            this.fogEnd = ChaosEngineGl.uniformLocation(id, "FogEnd");
            this.sampler0 = ChaosEngineGl.uniformLocation(id, "Sampler0");
            this.sampler2 = ChaosEngineGl.uniformLocation(id, "Sampler2");
            this.poses = ChaosEngineGl.uniformLocation(id, "Poses");
            this.poseBase = ChaosEngineGl.uniformLocation(id, "PoseBase");
        }
    }
}
