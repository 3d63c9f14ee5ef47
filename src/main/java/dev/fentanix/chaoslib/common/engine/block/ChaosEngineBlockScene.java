/*
 * Keeps block instances for retained rendering, with each instance's record in a block table. The
 * record table, the pose bank and the visible-index list are exposed as texture buffers so that an
 * Iris shader pack's engine shaders can read them. addInstance packs yaw, cull mask, trigger state
 * and six face-light bytes into record words, and retrigger restarts a triggered animation from
 * the current animation clock. tryDrawShaderPack first checks every draw run through
 * canDrawShaderPack, so it either draws all runs through pack shaders or returns false without
 * drawing. Uniform locations are looked up once per GL program and cached until close.
 */
package dev.fentanix.chaoslib.common.engine.block;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.fentanix.chaoslib.common.compat.iris.IrisCompatInternal;
import dev.fentanix.chaoslib.common.engine.ChaosEngineConfig;
import dev.fentanix.chaoslib.common.engine.ChaosEngineGl;
import dev.fentanix.chaoslib.common.engine.ChaosEngineInstanceStorage;
import dev.fentanix.chaoslib.common.engine.ChaosEngineMeshArena;
import dev.fentanix.chaoslib.common.engine.ChaosEngineRetainedScene;
import dev.fentanix.chaoslib.common.gpu.render.ChaosViewRotation;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

@ClientOnly
public final class ChaosEngineBlockScene extends ChaosEngineRetainedScene implements ChaosRetainedRenderBackend {
    private static final String CULL_SHADER = "assets/chaoslib/shaders/internal/engine/cull.comp";
    private static final String DRAW_VERTEX_SHADER = "assets/chaoslib/shaders/internal/engine/draw.vsh";
    private static final String DRAW_FRAGMENT_SHADER = "assets/chaoslib/shaders/internal/engine/draw.fsh";
    private static final int INITIAL_ARENA_VERTICES = 65_536;
    private static final int INITIAL_POSE_BANK_CAPACITY = 4096;
    /**
     * Texture units 20 to 24 hold the five engine buffers during a pack draw, and the sampler
     * uniforms are set to these same unit numbers.
     */
    private static final int PACK_VERTEX_DATA_UNIT = 20;
    private static final int PACK_INSTANCES_INT_UNIT = 21;
    private static final int PACK_INSTANCES_FLOAT_UNIT = 22;
    private static final int PACK_POSES_UNIT = 23;
    private static final int PACK_VISIBLE_UNIT = 24;

    /**
     * Keyed by GL program id and filled lazily by computeIfAbsent in both canDrawShaderPack and
     * tryDrawShaderPack, so each program's locations are queried only once.
     */
    private final Map<Integer, EngineShaderUniforms> engineShaderUniforms = new HashMap<>();
    private final ChaosEngineBlockTable instances;
    /**
     * Two views of the same record buffer let the shader read int fields and float fields of one
     * record; an 80-byte record spans five 16-byte texels in either view.
     */
    private final int instancesIntTextureId;
    private final int instancesFloatTextureId;
    private final int posesTextureId;
    /**
     * Not final because the visible buffer can be replaced, and onVisibleBufferResized then
     * repoints this same texture id at the new buffer.
     */
    private int visibleTextureId;

    public ChaosEngineBlockScene(int initialInstanceCapacity) {
        super(
                initialInstanceCapacity, INITIAL_ARENA_VERTICES, INITIAL_POSE_BANK_CAPACITY,
                CULL_SHADER, DRAW_VERTEX_SHADER, DRAW_FRAGMENT_SHADER
        );
        this.instances = new ChaosEngineBlockTable(initialInstanceCapacity);
        this.instancesIntTextureId = ChaosEngineGl.createTextureBuffer(
                instances.getBufferId(), ChaosEngineGl.TextureBufferFormat.INT4);
        this.instancesFloatTextureId = ChaosEngineGl.createTextureBuffer(
                instances.getBufferId(), ChaosEngineGl.TextureBufferFormat.FLOAT4);
        this.posesTextureId = ChaosEngineGl.createTextureBuffer(
                poseBank().getBufferId(), ChaosEngineGl.TextureBufferFormat.FLOAT4);
        this.visibleTextureId = ChaosEngineGl.createTextureBuffer(
                visibleBufferId(), ChaosEngineGl.TextureBufferFormat.SIGNED_INT);
    }

    @Override
    protected ChaosEngineInstanceStorage storage() {
        return instances;
    }

    @Override
    public int addInstance(int drawSlot, int blockX, int blockY, int blockZ, float offsetX,
                           float offsetY, float offsetZ, float phaseSeconds, float animationSpeed,
                           int tint, int packedLight, int yawSteps, int[] faceLight, int cullMask,
                           boolean triggered, float restingCycle) {
        // The draw slot supplies the bounding radius, pose base, bucket count and bone count that
        // are copied into every instance of that slot.
        DrawSlotInfo info = drawSlotInfo(drawSlot);
        int instanceSlot = instances.allocate();
        // A resting cycle of 0.5 or more counts as open, so 0.7 sets the target-open bit and 0.3
        // leaves it clear; the bit is only set at all when triggered is true.
        int flags = packFlags(yawSteps, cullMask, triggered, restingCycle >= 0.5f);
        int faceLightWordA = packFaceLightWordA(faceLight);
        int faceLightWordB = packFaceLightWordB(faceLight);
        instances.write(instanceSlot, blockX, blockY, blockZ, drawSlot, offsetX, offsetY, offsetZ,
                info.boundingRadius(), info.poseBase(), info.bucketCount(), info.boneCount(), phaseSeconds,
                animationSpeed, tint, packedLight, flags, faceLightWordA, faceLightWordB, restingCycle);
        onInstanceAdded(drawSlot);
        return instanceSlot;
    }

    @Override
    public void retrigger(int instanceSlot, boolean targetOpen) {
        // Passing the current animation clock lets the table work out how far the running
        // transition has got before it switches target.
        instances.retrigger(instanceSlot, ChaosEngineConfig.currentAnimationSeconds(), targetOpen);
    }

    /**
     * Flag layout: bit 0 is active, bits 1 to 2 are yaw steps, bits 3 to 8 are the cull mask, bit
     * 9 is triggered and bit 10 is target open. Example: yawSteps 2, cullMask 5, triggered and
     * open gives 1 + 4 + 40 + 512 + 1024 = 1581. Yaw steps above 3 wrap, so 5 packs as 1.
     */
    static int packFlags(int yawSteps, int cullMask, boolean triggered, boolean targetOpen) {
        int flags = ChaosEngineBlockTable.FLAG_ACTIVE
                | ((yawSteps & 0x3) << 1)
                | ((cullMask & 0x3F) << 3);
        if (triggered) {
            flags |= ChaosEngineBlockTable.FLAG_ANIM_TRIGGERED;
            if (targetOpen) {
                flags |= ChaosEngineBlockTable.FLAG_ANIM_TARGET_OPEN;
            }
        }
        return flags;
    }

    /**
     * Packs face-light entries 0 to 3 into one int, lowest byte first, with each entry masked to 8
     * bits. The array must hold at least six entries, because word B reads entries 4 and 5.
     */
    static int packFaceLightWordA(int[] faceLight) {
        return (faceLight[0] & 0xFF)
                | ((faceLight[1] & 0xFF) << 8)
                | ((faceLight[2] & 0xFF) << 16)
                | ((faceLight[3] & 0xFF) << 24);
    }

    /**
     * Only the low 16 bits are used, holding entries 4 and 5; the upper half stays zero.
     */
    static int packFaceLightWordB(int[] faceLight) {
        return (faceLight[4] & 0xFF)
                | ((faceLight[5] & 0xFF) << 8);
    }

    @Override
    protected void onVisibleBufferResized(int newVisibleBufferId) {
        // The texture id stays the same and only its backing buffer changes, so later binds and
        // close still use visibleTextureId.
        ChaosEngineGl.retargetTextureBuffer(visibleTextureId, newVisibleBufferId,
                ChaosEngineGl.TextureBufferFormat.SIGNED_INT);
    }

    @Override
    protected boolean tryDrawShaderPack(ChaosWorldRenderContext context, Matrix4f modelView,
                                        ChaosEngineMeshArena boundArena,
                                        int cameraBlockX, int cameraBlockY, int cameraBlockZ,
                                        float cameraFracX, float cameraFracY, float cameraFracZ) {
        // canDrawShaderPack runs last because it walks every run and fills the uniform cache,
        // which the cheaper checks can skip.
        if (!IrisCompatInternal.isIrisShaderPackActive()
                || !boundArena.supportsPackTextureView()
                || !canDrawShaderPack()) {
            return false;
        }
        for (DrawRun run : drawRuns()) {
            RenderType renderType = IrisCompatInternal.wrapBlockEntityRenderLayer(run.renderType());
            renderType.setupRenderState();
            // canDrawShaderPack has already returned false for any run whose wrapped render type
            // had no engine shader, so the message marks that expectation.
            ShaderInstance shader = Objects.requireNonNull(
                    IrisCompatInternal.getEngineShader(renderType), "preflighted engine shader");
            // Standard uniform values are set on the ShaderInstance before apply uploads them. The
            // program is bound first so that the raw uniformInt calls below reach this program.
            setupShaderPackProgram(shader, context.projectionMatrix(), modelView);
            ChaosEngineGl.useProgram(shader.getId());
            shader.apply();

            EngineShaderUniforms uniforms = engineShaderUniforms.computeIfAbsent(
                    shader.getId(), EngineShaderUniforms::new);
            // Unit 0 carries the run's texture, and unit 0 is left active again after the loop.
            ChaosEngineGl.activateTextureUnit(0);
            ChaosEngineGl.bindTexture2D(resolveTextureId(run.texture()));

            ChaosEngineGl.bindTextureBuffer(PACK_VERTEX_DATA_UNIT, boundArena.getVertexDataTextureId());
            ChaosEngineGl.bindTextureBuffer(PACK_INSTANCES_INT_UNIT, instancesIntTextureId);
            ChaosEngineGl.bindTextureBuffer(PACK_INSTANCES_FLOAT_UNIT, instancesFloatTextureId);
            ChaosEngineGl.bindTextureBuffer(PACK_POSES_UNIT, posesTextureId);
            ChaosEngineGl.bindTextureBuffer(PACK_VISIBLE_UNIT, visibleTextureId);

            ChaosEngineGl.uniformInt(uniforms.vertexDataSampler, PACK_VERTEX_DATA_UNIT);
            ChaosEngineGl.uniformInt(uniforms.instancesIntSampler, PACK_INSTANCES_INT_UNIT);
            ChaosEngineGl.uniformInt(uniforms.instancesFloatSampler, PACK_INSTANCES_FLOAT_UNIT);
            ChaosEngineGl.uniformInt(uniforms.posesSampler, PACK_POSES_UNIT);
            ChaosEngineGl.uniformInt(uniforms.visibleSampler, PACK_VISIBLE_UNIT);
            ChaosEngineGl.uniformInt(uniforms.vertexStrideInts, boundArena.getVertexStrideInts());
            // The bone offset is a fixed constant here, not read from the arena.
            ChaosEngineGl.uniformInt(uniforms.boneOffsetInts, 6);
            // The camera position is passed as an integer block coordinate plus a float fraction.
            ChaosEngineGl.uniformInt3(uniforms.cameraBlock, cameraBlockX, cameraBlockY, cameraBlockZ);
            ChaosEngineGl.uniformFloat3(uniforms.cameraFrac, cameraFracX, cameraFracY, cameraFracZ);
            // This is the same clock that retrigger stores into records, so the shader's elapsed
            // time is measured against matching timestamps.
            ChaosEngineGl.uniformFloat(uniforms.engineTime, ChaosEngineConfig.currentAnimationSeconds());

            boundArena.bindPackLayout();
            // Each draw slot gets its own indirect draw with its own instance base. Example: with
            // firstSlot 5 and offset 2, slot 7 reads its command at byte 7 * 16 = 112.
            for (int offset = 0; offset < run.slotCount(); offset++) {
                int slotIndex = run.firstSlot() + offset;
                ChaosEngineGl.uniformInt(uniforms.instanceBase, baseInstanceOf(slotIndex));
                // Each indirect draw command occupies four 4-byte ints.
                ChaosEngineGl.drawTrianglesIndirect(slotIndex * 4L * 4L);
            }

            // The buffer units are unbound after every run and rebound for the next one, and the
            // shader and render state are cleared in reverse of their setup.
            ChaosEngineGl.unbindTextureBuffer(PACK_VERTEX_DATA_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_INSTANCES_INT_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_INSTANCES_FLOAT_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_POSES_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_VISIBLE_UNIT);
            shader.clear();
            renderType.clearRenderState();
        }
        ChaosEngineGl.activateTextureUnit(0);
        // Also returns true when there are no draw runs, because the loop then does nothing.
        return true;
    }

    /**
     * Preflight for the pack path. It returns false at the first run whose wrapped render type has
     * no engine shader, or whose program lacks any engine uniform, and true when there are no
     * runs.
     */
    private boolean canDrawShaderPack() {
        for (DrawRun run : drawRuns()) {
            RenderType renderType = IrisCompatInternal.wrapBlockEntityRenderLayer(run.renderType());
            ShaderInstance shader = IrisCompatInternal.getEngineShader(renderType);
            if (shader == null) {
                return false;
            }
            EngineShaderUniforms uniforms = engineShaderUniforms.computeIfAbsent(
                    shader.getId(), EngineShaderUniforms::new);
            if (!uniforms.supported()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the vanilla RenderSystem state into the pack shader. Samplers 0 to 11 come from the
     * current shader textures, and each optional uniform is set only when the shader declares it,
     * that is, when its field is non-null.
     */
    private static void setupShaderPackProgram(ShaderInstance shader, Matrix4f projectionMatrix,
                                               Matrix4f modelViewMatrix) {
        for (int unit = 0; unit < 12; unit++) {
            shader.setSampler("Sampler" + unit, RenderSystem.getShaderTexture(unit));
        }
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(modelViewMatrix);
        }
        if (shader.PROJECTION_MATRIX != null) {
            shader.PROJECTION_MATRIX.set(projectionMatrix);
        }
        ChaosViewRotation.apply(shader);
        if (shader.TEXTURE_MATRIX != null) {
            shader.TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
        }
        if (shader.COLOR_MODULATOR != null) {
            float[] color = RenderSystem.getShaderColor();
            shader.COLOR_MODULATOR.set(color[0], color[1], color[2], color[3]);
        }
        RenderSystem.setupShaderLights(shader);
        if (shader.FOG_START != null) {
            shader.FOG_START.set(RenderSystem.getShaderFogStart());
        }
        if (shader.FOG_END != null) {
            shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        }
        if (shader.FOG_COLOR != null) {
            shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        }
        if (shader.FOG_SHAPE != null) {
            shader.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        }
        if (shader.SCREEN_SIZE != null) {
            Minecraft client = Minecraft.getInstance();
            shader.SCREEN_SIZE.set(client.getWindow().getWidth(), client.getWindow().getHeight());
        }
        if (shader.GAME_TIME != null) {
            shader.GAME_TIME.set(RenderSystem.getShaderGameTime());
        }
        if (shader.LINE_WIDTH != null) {
            shader.LINE_WIDTH.set(RenderSystem.getShaderLineWidth());
        }
        if (shader.CHUNK_OFFSET != null) {
            // The chunk offset is forced to zero rather than left at an earlier value.
            shader.CHUNK_OFFSET.set(0.0f, 0.0f, 0.0f);
        }
    }

    @Override
    public void close() {
        // After the base class is closed, the four texture views are deleted; visibleTextureId is
        // deleted by its current id, even after retargeting.
        super.close();
        ChaosEngineGl.deleteTexture(instancesIntTextureId);
        ChaosEngineGl.deleteTexture(instancesFloatTextureId);
        ChaosEngineGl.deleteTexture(posesTextureId);
        ChaosEngineGl.deleteTexture(visibleTextureId);
        engineShaderUniforms.clear();
    }

    /**
     * Locations of the eleven engine uniforms in one shader program.
     */
    private static final class EngineShaderUniforms {
        private final int vertexDataSampler;
        private final int instancesIntSampler;
        private final int instancesFloatSampler;
        private final int posesSampler;
        private final int visibleSampler;
        private final int instanceBase;
        private final int vertexStrideInts;
        private final int boneOffsetInts;
        private final int cameraBlock;
        private final int cameraFrac;
        private final int engineTime;

        /**
         * A negative location marks a name that the program does not expose.
         */
        private EngineShaderUniforms(int programId) {
            vertexDataSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineVertexData");
            instancesIntSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineInstancesI");
            instancesFloatSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineInstancesF");
            posesSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EnginePoses");
            visibleSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineVisible");
            instanceBase = ChaosEngineGl.uniformLocation(programId, "chaos_EngineInstanceBase");
            vertexStrideInts = ChaosEngineGl.uniformLocation(programId, "chaos_EngineVertexStrideInts");
            boneOffsetInts = ChaosEngineGl.uniformLocation(programId, "chaos_EngineBoneOffsetInts");
            cameraBlock = ChaosEngineGl.uniformLocation(programId, "chaos_EngineCameraBlock");
            cameraFrac = ChaosEngineGl.uniformLocation(programId, "chaos_EngineCameraFrac");
            engineTime = ChaosEngineGl.uniformLocation(programId, "chaos_EngineTime");
        }

        private boolean supported() {
            // All eleven must be present, so a program missing any one of them makes
            // canDrawShaderPack refuse the whole pack draw.
            return vertexDataSampler >= 0
                    && instancesIntSampler >= 0
                    && instancesFloatSampler >= 0
                    && posesSampler >= 0
                    && visibleSampler >= 0
                    && instanceBase >= 0
                    && vertexStrideInts >= 0
                    && boneOffsetInts >= 0
                    && cameraBlock >= 0
                    && cameraFrac >= 0
                    && engineTime >= 0;
        }
    }
}
