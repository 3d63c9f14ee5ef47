/*
 * Keeps a table of block instances on the GPU and draws them through the retained scene base
 * class, which gets the cull and draw shader paths and starting sizes here. addInstance packs yaw,
 * cull mask, trigger state and six face light bytes into ints, and writes them to the table with
 * values copied from the instance's draw slot. The instance table, pose bank and visible list are
 * also exposed as texture buffers, which are made in the constructor and deleted in close. When a
 * shader pack is active, tryDrawShaderPack first checks that every draw run has a usable pack
 * program. It then binds those texture buffers to units 20 to 24 and issues one indirect draw per
 * draw slot.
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

import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_5944;

import org.joml.Matrix4f;

@ClientOnly
public final class ChaosEngineBlockScene extends ChaosEngineRetainedScene implements ChaosRetainedRenderBackend {

    /**
     * Resource paths of the cull compute shader and the draw shader pair, passed unchanged to the
     * base constructor.
     */
    private static final String CULL_SHADER = "assets/chaoslib/shaders/internal/engine/cull.comp";
    private static final String DRAW_VERTEX_SHADER = "assets/chaoslib/shaders/internal/engine/draw.vsh";
    private static final String DRAW_FRAGMENT_SHADER = "assets/chaoslib/shaders/internal/engine/draw.fsh";

    /**
     * Starting sizes for the base class's mesh arena (64 * 1024 = 65,536 vertices) and pose bank.
     */
    private static final int INITIAL_ARENA_VERTICES = 64 * 1024;
    private static final int INITIAL_POSE_BANK_CAPACITY = 4096;
    // Texture units holding the engine buffers while drawing through a shader pack,
    // above the Sampler0..Sampler11 units set up for the pack program.
    private static final int PACK_VERTEX_DATA_UNIT = 20;
    private static final int PACK_INSTANCES_INT_UNIT = 21;
    private static final int PACK_INSTANCES_FLOAT_UNIT = 22;
    private static final int PACK_POSES_UNIT = 23;
    private static final int PACK_VISIBLE_UNIT = 24;

    /**
     * Uniform locations per program id, filled lazily by computeIfAbsent. A program whose
     * locations are incomplete still keeps its entry, so later checks read supported() from the
     * cache instead of querying again. The map is cleared in close.
     */
    private final Map<Integer, EngineShaderUniforms> engineShaderUniforms = new HashMap<>();
    private final ChaosEngineBlockTable instances;

    /**
     * The first two ids are two views over one buffer, the instance table read as INT4 and as
     * FLOAT4, so a shader can read the integer and float fields of the same record.
     */
    private final int instancesIntTextureId;
    private final int instancesFloatTextureId;
    private final int posesTextureId;
    /**
     * A view over the base class's visible buffer. onVisibleBufferResized points this same texture
     * id at the new buffer instead of making a new one.
     */
    private int visibleTextureId;

    public ChaosEngineBlockScene(int initialInstanceCapacity) {
        super(
                initialInstanceCapacity,
                INITIAL_ARENA_VERTICES,
                INITIAL_POSE_BANK_CAPACITY,
                CULL_SHADER,
                DRAW_VERTEX_SHADER,
                DRAW_FRAGMENT_SHADER
        );
        // The table is created after super() returns; the texture buffers below need its buffer
        // id, and the pose bank and visible buffer from the base.
        this.instances = new ChaosEngineBlockTable(initialInstanceCapacity);

        this.instancesIntTextureId =
                ChaosEngineGl.createTextureBuffer(instances.getBufferId(), ChaosEngineGl.TextureBufferFormat.INT4);
        this.instancesFloatTextureId =
                ChaosEngineGl.createTextureBuffer(instances.getBufferId(), ChaosEngineGl.TextureBufferFormat.FLOAT4);
        this.posesTextureId =
                ChaosEngineGl.createTextureBuffer(poseBank().getBufferId(), ChaosEngineGl.TextureBufferFormat.FLOAT4);
        this.visibleTextureId =
                ChaosEngineGl.createTextureBuffer(visibleBufferId(), ChaosEngineGl.TextureBufferFormat.SIGNED_INT);
    }

    @Override
    protected ChaosEngineInstanceStorage storage() {
        return instances;
    }

    @Override
    public int addInstance(
            int drawSlot,
            int blockX,
            int blockY,
            int blockZ,
            float offsetX,
            float offsetY,
            float offsetZ,
            float phaseSeconds,
            float animationSpeed,
            int tint,
            int packedLight,
            int yawSteps,
            int[] faceLight,
            int cullMask,
            boolean triggered,
            float restingCycle
    ) {
        // The slot's bounding radius, pose base, bucket count and bone count are copied into each
        // instance record.
        ChaosEngineRetainedScene.DrawSlotInfo slot = drawSlotInfo(drawSlot);
        int instanceSlot = instances.allocate();
        // A resting cycle of 0.5 or more sets the target-open bit, so 0.5 sets it and 0.49 does
        // not; packFlags uses it only when triggered is true.
        int flags = packFlags(yawSteps, cullMask, triggered, restingCycle >= 0.5f);
        // faceLight must hold at least six entries: indices 0 to 3 fill word A and 4 to 5 fill
        // word B. A shorter array throws ArrayIndexOutOfBoundsException after a slot has already
        // been allocated.
        int faceLightWordA = packFaceLightWordA(faceLight);
        int faceLightWordB = packFaceLightWordB(faceLight);
        instances.write(
                instanceSlot,
                blockX,
                blockY,
                blockZ,
                drawSlot,
                offsetX,
                offsetY,
                offsetZ,
                slot.boundingRadius(),
                slot.poseBase(),
                slot.bucketCount(),
                slot.boneCount(),
                phaseSeconds,
                animationSpeed,
                tint,
                packedLight,
                flags,
                faceLightWordA,
                faceLightWordB,
                restingCycle
        );
        // Reported to the base only after the record is fully written.
        onInstanceAdded(drawSlot);
        return instanceSlot;
    }

    @Override
    public void retrigger(int instanceSlot, boolean targetOpen) {
        // The current animation time is passed as the restart time of the retriggered clip.
        instances.retrigger(instanceSlot, ChaosEngineConfig.currentAnimationSeconds(), targetOpen);
    }

    /**
     * Bit 0 is always set, bits 1 to 2 hold yaw steps masked to 0 to 3 (5 becomes 1), and bits 3
     * to 8 hold the six-bit cull mask. Bit 9 (512) marks triggered, and bit 10 (1024) marks target
     * open only when triggered. Example: yaw 2, mask 5, triggered and open give 1 + 4 + 40 + 512 +
     * 1024 = 1581.
     */
    static int packFlags(int yawSteps, int cullMask, boolean triggered, boolean targetOpen) {
        int flags = 1 | ((yawSteps & 3) << 1) | ((cullMask & 63) << 3);
        if (triggered) {
            flags |= 512;
            if (targetOpen) {
                flags |= 1024;
            }
        }
        return flags;
    }

    /**
     * Each light value is masked to one byte, so 256 wraps to 0. The bytes are packed low first:
     * faceLight[0] is in bits 0 to 7 and faceLight[3] in bits 24 to 31.
     */
    static int packFaceLightWordA(int[] faceLight) {
        return (faceLight[0] & 255)
                | ((faceLight[1] & 255) << 8)
                | ((faceLight[2] & 255) << 16)
                | ((faceLight[3] & 255) << 24);
    }

    /**
     * The last two values go into the low 16 bits, and the high 16 bits stay zero.
     */
    static int packFaceLightWordB(int[] faceLight) {
        return (faceLight[4] & 255) | ((faceLight[5] & 255) << 8);
    }

    @Override
    protected void onVisibleBufferResized(int newVisibleBufferId) {
        ChaosEngineGl.retargetTextureBuffer(visibleTextureId, newVisibleBufferId, ChaosEngineGl.TextureBufferFormat.SIGNED_INT);
    }

    @Override
    protected boolean tryDrawShaderPack(
            ChaosWorldRenderContext context,
            Matrix4f modelView,
            ChaosEngineMeshArena boundArena,
            int cameraBlockX,
            int cameraBlockY,
            int cameraBlockZ,
            float cameraFracX,
            float cameraFracY,
            float cameraFracZ
    ) {
        // All three checks run before any GL state changes, so returning false leaves nothing
        // bound and means nothing was drawn here.
        if (!IrisCompatInternal.isIrisShaderPackActive()
                || !boundArena.supportsPackTextureView()
                || !canDrawShaderPack()) {
            return false;
        }

        // Each run covers a contiguous range of draw slots, from firstSlot for slotCount slots,
        // sharing one render type and texture.
        for (ChaosEngineRetainedScene.DrawRun run : drawRuns()) {
            // method_23516 here is paired with method_23518 at the end of the same iteration.
            class_1921 renderType = IrisCompatInternal.wrapBlockEntityRenderLayer(run.renderType());
            renderType.method_23516();
            // canDrawShaderPack already found a shader for every run, so null here is unexpected
            // and throws NullPointerException.
            class_5944 shader = Objects.requireNonNull(
                    IrisCompatInternal.getEngineShader(renderType), "preflighted engine shader"
            );
            // The inherited uniforms are written first, then the program is bound and method_34586
            // is called, before the engine uniforms are set on that program.
            setupShaderPackProgram(shader, context.projectionMatrix(), modelView);
            ChaosEngineGl.useProgram(shader.method_1270());
            shader.method_34586();

            // The entry normally exists already from the preflight in canDrawShaderPack.
            EngineShaderUniforms uniforms = engineShaderUniforms.computeIfAbsent(
                    shader.method_1270(),
                    EngineShaderUniforms::new
            );
            // Unit 0 gets the run's 2D texture; the engine buffers go to the fixed units 20 to 24.
            ChaosEngineGl.activateTextureUnit(0);
            ChaosEngineGl.bindTexture2D(resolveTextureId(run.texture()));
            ChaosEngineGl.bindTextureBuffer(PACK_VERTEX_DATA_UNIT, boundArena.getVertexDataTextureId());
            ChaosEngineGl.bindTextureBuffer(PACK_INSTANCES_INT_UNIT, instancesIntTextureId);
            ChaosEngineGl.bindTextureBuffer(PACK_INSTANCES_FLOAT_UNIT, instancesFloatTextureId);
            ChaosEngineGl.bindTextureBuffer(PACK_POSES_UNIT, posesTextureId);
            ChaosEngineGl.bindTextureBuffer(PACK_VISIBLE_UNIT, visibleTextureId);
            // Sampler uniforms take the unit numbers bound just above, not texture ids.
            ChaosEngineGl.uniformInt(uniforms.vertexDataSampler, PACK_VERTEX_DATA_UNIT);
            ChaosEngineGl.uniformInt(uniforms.instancesIntSampler, PACK_INSTANCES_INT_UNIT);
            ChaosEngineGl.uniformInt(uniforms.instancesFloatSampler, PACK_INSTANCES_FLOAT_UNIT);
            ChaosEngineGl.uniformInt(uniforms.posesSampler, PACK_POSES_UNIT);
            ChaosEngineGl.uniformInt(uniforms.visibleSampler, PACK_VISIBLE_UNIT);
            ChaosEngineGl.uniformInt(uniforms.vertexStrideInts, boundArena.getVertexStrideInts());
            ChaosEngineGl.uniformInt(uniforms.boneOffsetInts, 6);
            // The camera position is split into an integer block part and a fractional part.
            ChaosEngineGl.uniformInt3(uniforms.cameraBlock, cameraBlockX, cameraBlockY, cameraBlockZ);
            ChaosEngineGl.uniformFloat3(uniforms.cameraFrac, cameraFracX, cameraFracY, cameraFracZ);
            ChaosEngineGl.uniformFloat(uniforms.engineTime, ChaosEngineConfig.currentAnimationSeconds());

            // The arena's pack layout is bound before the per-slot draws.
            boundArena.bindPackLayout();
            // instanceBase is updated before each draw, because each slot's instances start at
            // their own base. The byte offset for slot 3 is 3 * 4 * 4 = 48.
            for (int offset = 0; offset < run.slotCount(); offset++) {
                int slotIndex = run.firstSlot() + offset;
                ChaosEngineGl.uniformInt(uniforms.instanceBase, baseInstanceOf(slotIndex));
                // One indirect command is four ints per draw slot.
                ChaosEngineGl.drawTrianglesIndirect(slotIndex * 4L * 4L);
            }

            // The engine units are released after each run, before method_34585 and method_23518
            // close it.
            ChaosEngineGl.unbindTextureBuffer(PACK_VERTEX_DATA_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_INSTANCES_INT_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_INSTANCES_FLOAT_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_POSES_UNIT);
            ChaosEngineGl.unbindTextureBuffer(PACK_VISIBLE_UNIT);
            shader.method_34585();
            renderType.method_23518();
        }
        // Unit 0 is active again once all runs are done. The method returns true even with no
        // runs, so the pack path counts as having drawn.
        ChaosEngineGl.activateTextureUnit(0);
        return true;
    }

    /**
     * Preflight that returns false at the first run whose wrapped layer has no engine shader, or
     * whose program lacks any engine uniform. It returns true when there are no runs.
     */
    private boolean canDrawShaderPack() {
        for (ChaosEngineRetainedScene.DrawRun run : drawRuns()) {
            class_1921 renderType = IrisCompatInternal.wrapBlockEntityRenderLayer(run.renderType());
            class_5944 shader = IrisCompatInternal.getEngineShader(renderType);
            if (shader == null) {
                return false;
            }
            EngineShaderUniforms uniforms = engineShaderUniforms.computeIfAbsent(
                    shader.method_1270(),
                    EngineShaderUniforms::new
            );
            if (!uniforms.supported()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies current RenderSystem state into the pack program. Samplers 0 to 11 always come from
     * the shader textures, and each other uniform is written only when its field on the shader is
     * non-null.
     */
    private static void setupShaderPackProgram(
            class_5944 shader,
            Matrix4f projectionMatrix,
            Matrix4f modelViewMatrix
    ) {
        // Samplers 0 to 11 only, which sit below the engine units 20 to 24.
        for (int unit = 0; unit < 12; unit++) {
            shader.method_34583("Sampler" + unit, RenderSystem.getShaderTexture(unit));
        }
        if (shader.field_29470 != null) {
            shader.field_29470.method_1250(modelViewMatrix);
        }
        if (shader.field_29471 != null) {
            shader.field_29471.method_1250(projectionMatrix);
        }
        ChaosViewRotation.apply(shader);
        if (shader.field_29472 != null) {
            shader.field_29472.method_1250(RenderSystem.getTextureMatrix());
        }
        if (shader.field_29474 != null) {
            float[] color = RenderSystem.getShaderColor();
            shader.field_29474.method_1254(color[0], color[1], color[2], color[3]);
        }
        RenderSystem.setupShaderLights(shader);
        if (shader.field_29477 != null) {
            shader.field_29477.method_1251(RenderSystem.getShaderFogStart());
        }
        if (shader.field_29478 != null) {
            shader.field_29478.method_1251(RenderSystem.getShaderFogEnd());
        }
        if (shader.field_29479 != null) {
            shader.field_29479.method_1253(RenderSystem.getShaderFogColor());
        }
        if (shader.field_36373 != null) {
            shader.field_36373.method_35649(RenderSystem.getShaderFogShape().method_40036());
        }
        if (shader.field_29473 != null) {
            class_310 client = class_310.method_1551();
            shader.field_29473.method_35650(client.method_22683().method_4489(), client.method_22683().method_4506());
        }
        if (shader.field_29481 != null) {
            shader.field_29481.method_1251(RenderSystem.getShaderGameTime());
        }
        if (shader.field_29480 != null) {
            shader.field_29480.method_1251(RenderSystem.getShaderLineWidth());
        }
        if (shader.field_29482 != null) {
            shader.field_29482.method_1249(0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * The base is closed first, then the four texture views are deleted. Clearing the cache makes
     * a later program with a reused id query its locations again.
     */
    @Override
    public void close() {
        super.close();
        ChaosEngineGl.deleteTexture(instancesIntTextureId);
        ChaosEngineGl.deleteTexture(instancesFloatTextureId);
        ChaosEngineGl.deleteTexture(posesTextureId);
        ChaosEngineGl.deleteTexture(visibleTextureId);
        engineShaderUniforms.clear();
    }

    /**
     * Holds one program's locations for the eleven engine uniform names, looked up once in the
     * constructor.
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

        private EngineShaderUniforms(int programId) {
            this.vertexDataSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineVertexData");
            this.instancesIntSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineInstancesI");
            this.instancesFloatSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineInstancesF");
            this.posesSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EnginePoses");
            this.visibleSampler = ChaosEngineGl.uniformLocation(programId, "chaos_EngineVisible");
            this.instanceBase = ChaosEngineGl.uniformLocation(programId, "chaos_EngineInstanceBase");
            this.vertexStrideInts = ChaosEngineGl.uniformLocation(programId, "chaos_EngineVertexStrideInts");
            this.boneOffsetInts = ChaosEngineGl.uniformLocation(programId, "chaos_EngineBoneOffsetInts");
            this.cameraBlock = ChaosEngineGl.uniformLocation(programId, "chaos_EngineCameraBlock");
            this.cameraFrac = ChaosEngineGl.uniformLocation(programId, "chaos_EngineCameraFrac");
            this.engineTime = ChaosEngineGl.uniformLocation(programId, "chaos_EngineTime");
        }

        /**
         * A negative location counts as missing, and any one missing name rejects the program for
         * the pack path.
         */
        private boolean supported() {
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
