/*
 * Abstract base for drawing many retained model instances on the GPU each frame. Models are
 * registered once into draw slots: their geometry goes into a shared mesh arena and their
 * animation poses into a pose bank, while subclasses supply the instance storage buffer.
 * Registering models or adding and removing instances only marks the layout dirty. The next render
 * then rebuilds per-slot base instances, the indirect command template and the coalesced draw
 * runs. Each render flushes storage, uploads the command template, runs a compute cull against six
 * frustum planes and a maximum distance, and issues one indirect draw call per run of slots that
 * share texture and render type. The camera position reaches both passes as an integer block plus
 * a fractional offset.
 */
package dev.fentanix.chaoslib.common.engine;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.gpu.debug.ChaosGlDebug;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Generic GPU-driven retained-scene renderer.
 *
 * <p>Owns the shared per-frame GPU machinery: the retained instance {@linkplain #storage()
 * storage} (provided by the subclass as a {@link ChaosEngineInstanceStorage}), the {@linkplain
 * ChaosEnginePoseBank pose bank}, the {@linkplain ChaosEngineMeshArena vertex arena}, the compute
 * frustum cull that fills the indirect command and visible-id buffers, and the command-template /
 * visible-buffer resizing. Subclasses supply the instance storage and may replace the built-in
 * draw through {@link #tryDrawShaderPack}.
 *
 * <p><b>Client-only</b>, like {@link ChaosEngineGl}.
 */
@ClientOnly
public abstract class ChaosEngineRetainedScene implements AutoCloseable {
    /**
     * Storage-buffer binding points used by the cull and draw passes. Instances are bound at 0 in
     * both passes, commands and visible ids only for the cull, and poses only for the draw.
     */
    private static final int BINDING_INSTANCES = 0;
    private static final int BINDING_COMMANDS = 1;
    private static final int BINDING_VISIBLE = 2;
    private static final int BINDING_POSES = 4;

    /**
     * Each indirect command is four ints, 16 bytes, written by rebuildLayout in the order vertex
     * count, instance count, first vertex, base instance.
     */
    private static final int COMMAND_BYTES = Integer.BYTES * 4;
    /**
     * Instances covered by one compute work group; dispatchCull rounds the scan count up to whole
     * groups.
     */
    private static final int CULL_GROUP_SIZE = 64;
    /** Number of pose buckets baked for an animated clip. */
    private static final int DEFAULT_POSE_BUCKETS = 64;

    /**
     * Snapshot of a slot's pose and bounds data for subclasses. drawSlotInfo builds a new one on
     * each call, so it does not follow later changes to the slot.
     */
    protected record DrawSlotInfo(int poseBase, int bucketCount, int boneCount, float boundingRadius) {
    }

    /**
     * Kept so ensureArena can build the arena lazily at this size, including after
     * resetGpuAllocations discards it.
     */
    private final int initialArenaVertices;
    /**
     * Kept so resetGpuAllocations can recreate the pose bank at its starting size.
     */
    private final int poseBankInitialCapacity;
    private ChaosEnginePoseBank poseBank;
    @Nullable
    private ChaosEngineMeshArena arena;

    /**
     * Indexed by slot number; this order is also the order of the indirect commands and of the
     * draw runs.
     */
    private final List<DrawSlot> slots = new ArrayList<>();
    /**
     * Maps each registration key to its index in slots, so a repeated registerDraw reuses the
     * slot.
     */
    private final Map<ModelKey, Integer> slotsByModel = new HashMap<>();
    /**
     * Derived from slots by rebuildDrawRuns and only refreshed when the layout is rebuilt.
     */
    private final List<DrawRun> drawRuns = new ArrayList<>();
    private final int cullProgram;
    private final int drawProgram;
    private final CullUniforms cullUniforms;
    private final DrawUniforms drawUniforms;
    private int commandBufferId;
    /**
     * CPU copy of the command buffer in native byte order. It is reallocated together with
     * commandBufferId when more room is needed and never shrinks.
     */
    private ByteBuffer commandMirror;
    private int visibleBufferId;
    /**
     * Size of the visible-id buffer in ints; it starts at 256 or more and only grows.
     */
    private int visibleCapacity;
    /**
     * Starts true so the first render builds the layout. Any change to slots or instance counts
     * sets it again.
     */
    private boolean layoutDirty = true;
    /**
     * Sum of all slot instance counts; render does no work while it is zero.
     */
    private int liveInstanceCount;

    // Fixed light directions passed to the draw shader.
    private static final float LIGHT0_X = 0.2F;
    private static final float LIGHT0_Y = 1.0F;
    private static final float LIGHT0_Z = -0.7F;
    private static final float LIGHT1_X = -0.2F;
    private static final float LIGHT1_Y = 1.0F;
    private static final float LIGHT1_Z = 0.7F;

    /**
     * Room for six planes of four floats each, refilled every frame by writePlane. It is native
     * memory, released in close.
     */
    private final FloatBuffer planeScratch = MemoryUtil.memAllocFloat(24);
    /**
     * Projection times model-view for the current frame. dispatchCull extracts the frustum planes
     * from it, so it must be set before the cull dispatch.
     */
    private final Matrix4f combinedMatrix = new Matrix4f();
    private final Matrix4f viewMatrixScratch = new Matrix4f();
    private final Vector4f planeScratchVector = new Vector4f();

    protected ChaosEngineRetainedScene(
            int initialInstanceCapacity,
            int initialArenaVertices,
            int poseBankInitialCapacity,
            String cullShader,
            String drawVertexShader,
            String drawFragmentShader
    ) {
        this.initialArenaVertices = initialArenaVertices;
        this.poseBankInitialCapacity = poseBankInitialCapacity;
        this.poseBank = new ChaosEnginePoseBank(poseBankInitialCapacity);
        // The visible-id buffer holds one int per instance, so it is sized from the instance
        // capacity but never below 256 entries.
        this.visibleCapacity = Math.max(256, initialInstanceCapacity);
        this.visibleBufferId = ChaosEngineGl.createStorageBuffer(
                (long) this.visibleCapacity * Integer.BYTES,
                ChaosEngineGl.BufferUsage.DYNAMIC
        );
        // The initial 256 bytes fit 16 commands; rebuildLayout grows the mirror and the GPU buffer
        // together when there are more slots.
        this.commandMirror = MemoryUtil.memAlloc(256).order(ByteOrder.nativeOrder());
        this.commandBufferId = ChaosEngineGl.createStorageBuffer(256L, ChaosEngineGl.BufferUsage.DYNAMIC);
        this.cullProgram = ChaosEngineGl.createComputeProgram(cullShader);
        this.drawProgram = ChaosEngineGl.createDrawProgram(drawVertexShader, drawFragmentShader);
        // Uniform locations are looked up once here, so the shader sources must declare the names
        // used by CullUniforms and DrawUniforms.
        this.cullUniforms = new CullUniforms(this.cullProgram);
        this.drawUniforms = new DrawUniforms(this.drawProgram);
    }

    /** Retained instance source for this scene. */
    protected abstract ChaosEngineInstanceStorage storage();

    /**
     * Hook for a consumer's own draw pipeline. The default returns {@code false}, which makes the
     * scene use its built-in instanced draw.
     *
     * @return {@code true} when the consumer drew and the built-in draw must be skipped
     */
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
        return false;
    }

    /** Vertex arena for draws; throws if no model has been registered yet. */
    protected final ChaosEngineMeshArena requireArena() {
        return Objects.requireNonNull(arena, "engine mesh arena");
    }

    protected final ChaosEnginePoseBank poseBank() {
        return poseBank;
    }

    protected final int visibleBufferId() {
        return visibleBufferId;
    }

    /** Draw runs, coalesced from contiguous slots sharing texture and render type. */
    protected final List<DrawRun> drawRuns() {
        return drawRuns;
    }

    /** First instance index of a registered slot in the current layout. */
    protected final int baseInstanceOf(int drawSlot) {
        // Valid only after a render has rebuilt the layout since the last change. The value is the
        // running sum of the instance counts of all lower slots.
        return slots.get(drawSlot).baseInstance;
    }

    public final int getLiveInstanceCount() {
        return liveInstanceCount;
    }

    public final int getDrawSlotCount() {
        return slots.size();
    }

    public final int getBoneCount(int drawSlot) {
        return slots.get(drawSlot).boneCount;
    }

    protected final DrawSlotInfo drawSlotInfo(int drawSlot) {
        DrawSlot slot = slots.get(drawSlot);
        return new DrawSlotInfo(slot.poseBase, slot.bucketCount, slot.boneCount, slot.boundingRadius);
    }

    /** Registers a model draw key, ensuring its geometry and pose data exist, and returns its slot index. */
    public final int registerDraw(
            BakedGeoModel model,
            @Nullable GeoAnimationData animationData,
            @Nullable String clipName,
            ResourceLocation texture,
            RenderType renderType,
            float boundingRadius
    ) {
        // Record equality covers model, clip, texture and render type. A null clip is its own key,
        // so the same model with and without a clip gets two slots.
        ModelKey key = new ModelKey(model, clipName, texture, renderType);
        Integer existing = slotsByModel.get(key);
        if (existing != null) {
            return existing;
        }

        // Each new key uploads the mesh into the arena and bakes its poses. The returned
        // firstVertex and poseBase locate that data for the slot's command and for the shader.
        ChaosGpuGeoMesh mesh = ChaosGpuGeoMesh.getOrCreate(model);
        ChaosEngineMeshArena engineArena = ensureArena(mesh);
        int firstVertex = engineArena.upload(mesh);
        int poseBase = this.poseBank.bake(
                mesh,
                model,
                animationData,
                clipName,
                DEFAULT_POSE_BUCKETS
        );
        int boneCount = mesh.getIndexedBones().size();
        // Static models, or a clip the animation data does not contain, get a single bucket; only
        // a clip that resolves gets all 64. For example, clipName "walk" with no "walk" entry
        // yields 1.
        int bucketCount = animationData == null || clipName == null || animationData.get(clipName) == null
                ? 1
                : DEFAULT_POSE_BUCKETS;
        DrawSlot slot = new DrawSlot(
                texture,
                renderType,
                firstVertex,
                mesh.getInstancedVertexCount(),
                poseBase,
                bucketCount,
                boneCount,
                boundingRadius
        );
        // New slots are appended, so earlier slot indices never shift. The returned index is what
        // callers pass to onInstanceAdded and removeInstance.
        int slotIndex = slots.size();
        slots.add(slot);
        slotsByModel.put(key, slotIndex);
        layoutDirty = true;
        return slotIndex;
    }

    /**
     * Only counts are kept here, while the subclass storage holds the instance data. Marking the
     * layout dirty lets the next render give the slot room for the extra base instance.
     */
    protected final void onInstanceAdded(int drawSlot) {
        slots.get(drawSlot).instanceCount++;
        liveInstanceCount++;
        layoutDirty = true;
    }

    private ChaosEngineMeshArena ensureArena(ChaosGpuGeoMesh mesh) {
        ChaosEngineMeshArena existing = this.arena;
        if (existing != null) {
            return existing;
        }
        // The first registered mesh fixes the arena's vertex stride. The arena receives the
        // current visible-id buffer, and ensureVisibleCapacity rebinds it whenever that buffer is
        // replaced.
        ChaosEngineMeshArena created = new ChaosEngineMeshArena(
                this.initialArenaVertices,
                mesh.getVertexStride(),
                this.visibleBufferId
        );
        this.arena = created;
        return created;
    }

    public final void removeInstance(int drawSlot, int instanceSlot) {
        // The storage slot is freed even when the draw slot's count is already zero; the guard
        // below only keeps both counters from going negative.
        storage().free(instanceSlot);
        DrawSlot slot = slots.get(drawSlot);
        if (slot.instanceCount > 0) {
            slot.instanceCount--;
            liveInstanceCount--;
        }
        layoutDirty = true;
    }

    /** Writes a packed lightmap coordinate for an instance. */
    public final void updateInstanceLight(int instanceSlot, int packedLight) {
        // Light lives only in instance data, so the layout is not marked dirty.
        storage().writePackedLight(instanceSlot, packedLight);
    }

    public final void clear() {
        // Only storage and CPU-side bookkeeping are reset; the command and visible buffers, the
        // arena and the pose bank are not touched here.
        storage().clear();
        slots.clear();
        slotsByModel.clear();
        drawRuns.clear();
        liveInstanceCount = 0;
        layoutDirty = true;
    }

    /**
     * Releases and recreates the mesh arena and pose bank, then drops all registrations and
     * instances.
     */
    public final void resetGpuAllocations() {
        // The arena is left null so the next registerDraw builds a fresh one through ensureArena.
        if (this.arena != null) {
            this.arena.close();
            this.arena = null;
        }
        this.poseBank.close();
        this.poseBank = new ChaosEnginePoseBank(this.poseBankInitialCapacity);
        // clear runs last, dropping slots whose firstVertex and poseBase pointed into the released
        // allocations.
        clear();
    }

    public final void render(ChaosWorldRenderContext context) {
        // With nothing to draw or no camera, no GPU state is touched this frame.
        if (liveInstanceCount == 0 || slots.isEmpty()) {
            return;
        }
        Camera camera = context.camera();
        if (camera == null || context.poseStack() == null) {
            return;
        }
        // The rebuild comes first because it can replace the command and visible-id buffers that
        // the upload and the cull below must use.
        if (layoutDirty) {
            rebuildLayout();
        }
        storage().flush();
        uploadCommandTemplate();

        // Splitting the camera into block and fraction keeps float precision far from the origin;
        // for example, x = -3.25 gives block -4 and fraction 0.75.
        int cameraBlockX = (int) Math.floor(camera.getPosition().x);
        int cameraBlockY = (int) Math.floor(camera.getPosition().y);
        int cameraBlockZ = (int) Math.floor(camera.getPosition().z);
        float cameraFracX = (float) (camera.getPosition().x - cameraBlockX);
        float cameraFracY = (float) (camera.getPosition().y - cameraBlockY);
        float cameraFracZ = (float) (camera.getPosition().z - cameraBlockZ);
        // Combine RenderSystem's model-view with the pose stack so culling and
        // drawing use the full view transform.
        Matrix4f modelViewMatrix = viewMatrixScratch
                .set(RenderSystem.getModelViewMatrix())
                .mul(context.poseStack().last().pose());
        // The projection is applied after the model-view, so the planes extracted from this
        // product bound clip space.
        combinedMatrix.set(context.projectionMatrix()).mul(modelViewMatrix);
        // The cull must run before the draw, because the draw reads the commands and visible ids
        // the cull writes.
        dispatchCull(cameraBlockX, cameraBlockY, cameraBlockZ, cameraFracX, cameraFracY, cameraFracZ);
        drawVisible(context, modelViewMatrix, cameraBlockX, cameraBlockY, cameraBlockZ, cameraFracX, cameraFracY, cameraFracZ);
    }

    private void dispatchCull(
            int cameraBlockX,
            int cameraBlockY,
            int cameraBlockZ,
            float cameraFracX,
            float cameraFracY,
            float cameraFracZ
    ) {
        ChaosEngineGl.useProgram(cullProgram);
        // The storage's scan count, not liveInstanceCount, bounds how many instance entries the
        // shader examines.
        ChaosEngineGl.uniformInt(cullUniforms.instanceCount, storage().getScanCount());
        ChaosEngineGl.uniformInt3(cullUniforms.cameraBlock, cameraBlockX, cameraBlockY, cameraBlockZ);
        ChaosEngineGl.uniformFloat3(cullUniforms.cameraFrac, cameraFracX, cameraFracY, cameraFracZ);
        ChaosEngineGl.uniformFloat(cullUniforms.maxDistance, ChaosEngineConfig.getMaxRenderDistanceBlocks());
        // clear followed by flip leaves position 0 and limit 24 after the six planes have been
        // written.
        planeScratch.clear();
        // JOML numbers the frustum planes 0 to 5 as -x, +x, -y, +y, -z, +z; each is written as its
        // four coefficients.
        writePlane(0);
        writePlane(1);
        writePlane(2);
        writePlane(3);
        writePlane(4);
        writePlane(5);
        planeScratch.flip();
        ChaosEngineGl.uniformFloat4Array(cullUniforms.frustumPlanes, planeScratch);

        ChaosEngineGl.bindStorageBuffer(BINDING_INSTANCES, storage().getBufferId());
        ChaosEngineGl.bindStorageBuffer(BINDING_COMMANDS, commandBufferId);
        ChaosEngineGl.bindStorageBuffer(BINDING_VISIBLE, visibleBufferId);
        // Rounds up: 130 instances give (130 + 63) / 64 = 3 groups, and zero instances dispatch
        // zero groups.
        int groups = (storage().getScanCount() + CULL_GROUP_SIZE - 1) / CULL_GROUP_SIZE;
        ChaosEngineGl.dispatchVisibility(groups);
        ChaosGlDebug.check("ChaosEngineRetainedScene.dispatchCull");
    }

    private void writePlane(int plane) {
        // JOML writes the plane coefficients of the combined matrix into the reused vector, so no
        // object is allocated per plane.
        combinedMatrix.frustumPlane(plane, planeScratchVector);
        planeScratch.put(planeScratchVector.x);
        planeScratch.put(planeScratchVector.y);
        planeScratch.put(planeScratchVector.z);
        planeScratch.put(planeScratchVector.w);
    }

    private void drawVisible(
            ChaosWorldRenderContext context,
            Matrix4f modelViewMatrix,
            int cameraBlockX,
            int cameraBlockY,
            int cameraBlockZ,
            float cameraFracX,
            float cameraFracY,
            float cameraFracZ
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // Enable the lightmap for this raw-GL pass.
        minecraft.gameRenderer.lightTexture().turnOnLightLayer();
        ChaosEngineGl.bindIndirectCommands(commandBufferId);
        // Slots are non-empty here, and every registration creates the arena, so this does not
        // throw during render.
        ChaosEngineMeshArena boundArena = requireArena();
        // Protected hook for consumers with their own draw pipeline.
        boolean drewWithShaderPack = tryDrawShaderPack(
                context,
                modelViewMatrix,
                boundArena,
                cameraBlockX,
                cameraBlockY,
                cameraBlockZ,
                cameraFracX,
                cameraFracY,
                cameraFracZ
        );
        if (!drewWithShaderPack) {
            // Built-in draw, using the lightmap texture bound on slot 2.
            drawVisibleCore(
                    context,
                    modelViewMatrix,
                    boundArena,
                    RenderSystem.getShaderTexture(2),
                    cameraBlockX,
                    cameraBlockY,
                    cameraBlockZ,
                    cameraFracX,
                    cameraFracY,
                    cameraFracZ
            );
        }
        // Cleanup runs whichever path drew, so a consumer hook does not have to unbind the
        // commands, arena or program itself.
        ChaosEngineGl.unbindIndirectCommands();
        boundArena.unbind();
        ChaosEngineGl.useProgram(0);
        // Disable the lightmap again.
        minecraft.gameRenderer.lightTexture().turnOffLightLayer();
        ChaosGlDebug.check("ChaosEngineRetainedScene.drawVisible");
    }

    /**
     * Built-in instanced draw of the culled commands, with one indirect submission per draw run.
     * The lightmap texture id is passed in by the caller.
     */
    private void drawVisibleCore(
            ChaosWorldRenderContext context,
            Matrix4f modelViewMatrix,
            ChaosEngineMeshArena boundArena,
            int lightmapTextureId,
            int cameraBlockX,
            int cameraBlockY,
            int cameraBlockZ,
            float cameraFracX,
            float cameraFracY,
            float cameraFracZ
    ) {
        // Uniforms are set once per frame; per-run work is limited to render state, texture
        // binding and the draw call.
        ChaosEngineGl.useProgram(drawProgram);
        ChaosEngineGl.uniformMatrix4(drawUniforms.projectionMatrix, context.projectionMatrix());
        ChaosEngineGl.uniformMatrix4(drawUniforms.modelViewMatrix, modelViewMatrix);
        ChaosEngineGl.uniformInt3(drawUniforms.cameraBlock, cameraBlockX, cameraBlockY, cameraBlockZ);
        ChaosEngineGl.uniformFloat3(drawUniforms.cameraFrac, cameraFracX, cameraFracY, cameraFracZ);
        ChaosEngineGl.uniformFloat(drawUniforms.engineTime, ChaosEngineConfig.currentAnimationSeconds());
        ChaosEngineGl.uniformFloat(drawUniforms.partialTick, context.partialTick());
        // Sampler indices match the texture units bound below: 0 for each run's texture and 2 for
        // the lightmap.
        ChaosEngineGl.uniformInt(drawUniforms.sampler0, 0);
        ChaosEngineGl.uniformInt(drawUniforms.sampler2, 2);
        ChaosEngineGl.uniformFloat(drawUniforms.alphaCutoff, 0.1F);
        ChaosEngineGl.uniformFloat3(drawUniforms.light0Direction, LIGHT0_X, LIGHT0_Y, LIGHT0_Z);
        ChaosEngineGl.uniformFloat3(drawUniforms.light1Direction, LIGHT1_X, LIGHT1_Y, LIGHT1_Z);
        float[] fogColor = RenderSystem.getShaderFogColor();
        ChaosEngineGl.uniformFloat4(drawUniforms.fogColor, fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        ChaosEngineGl.uniformFloat(drawUniforms.fogStart, RenderSystem.getShaderFogStart());
        ChaosEngineGl.uniformFloat(drawUniforms.fogEnd, RenderSystem.getShaderFogEnd());

        ChaosEngineGl.bindStorageBuffer(BINDING_INSTANCES, storage().getBufferId());
        ChaosEngineGl.bindStorageBuffer(BINDING_POSES, poseBank.getBufferId());
        // Unit 2 receives the lightmap, then unit 0 is left active so the per-run texture binds
        // land there.
        ChaosEngineGl.activateTextureUnit(2);
        ChaosEngineGl.bindTexture2D(lightmapTextureId);
        ChaosEngineGl.activateTextureUnit(0);
        boundArena.bind();
        // Each run covers consecutive commands. For example, firstSlot 3 starts at byte 3 * 16 =
        // 48 of the command buffer and draws slotCount commands with a 16-byte stride.
        for (DrawRun run : drawRuns) {
            RenderType renderType = run.renderType();
            renderType.setupRenderState();
            // Setting up the render state may switch programs, so rebind the draw program.
            ChaosEngineGl.useProgram(drawProgram);
            ChaosEngineGl.activateTextureUnit(0);
            ChaosEngineGl.bindTexture2D(resolveTextureId(run.texture()));
            // One multi-draw indirect call covers all slots of the run.
            ChaosEngineGl.drawTriangleRunsIndirect(
                    (long) run.firstSlot() * COMMAND_BYTES,
                    run.slotCount(),
                    COMMAND_BYTES
            );
            // Each run's render state is set up and cleared around its own draw call.
            renderType.clearRenderState();
        }
    }

    protected static int resolveTextureId(ResourceLocation texture) {
        // Resolves through the texture manager on every call, which is once per draw run per
        // frame.
        return Minecraft.getInstance().getTextureManager().getTexture(texture).getId();
    }

    private void rebuildLayout() {
        // The minimum of one command keeps the allocation size above zero when no slots exist.
        int requiredCommandBytes = Math.max(1, slots.size()) * COMMAND_BYTES;
        // Grows only. The old GPU command buffer is deleted and replaced, and the loop below
        // rewrites every command.
        if (commandMirror.capacity() < requiredCommandBytes) {
            MemoryUtil.memFree(commandMirror);
            commandMirror = MemoryUtil.memAlloc(requiredCommandBytes).order(ByteOrder.nativeOrder());
            ChaosEngineGl.deleteBuffer(commandBufferId);
            commandBufferId = ChaosEngineGl.createStorageBuffer(requiredCommandBytes, ChaosEngineGl.BufferUsage.DYNAMIC);
        }
        // Base instances are a prefix sum of the counts: counts 3, 0, 5 give bases 0, 3, 3 and a
        // total of 8.
        int baseInstance = 0;
        for (int index = 0; index < slots.size(); index++) {
            DrawSlot slot = slots.get(index);
            slot.baseInstance = baseInstance;
            baseInstance += slot.instanceCount;
            int offset = index * COMMAND_BYTES;
            commandMirror.putInt(offset, slot.vertexCount);
            // The instance count starts at zero here and uploadCommandTemplate zeroes it again
            // every frame.
            commandMirror.putInt(offset + Integer.BYTES, 0);
            commandMirror.putInt(offset + Integer.BYTES * 2, slot.firstVertex);
            commandMirror.putInt(offset + Integer.BYTES * 3, slot.baseInstance);
        }
        // The total over all slots sets the minimum size of the visible-id buffer.
        ensureVisibleCapacity(baseInstance);
        rebuildDrawRuns();
        layoutDirty = false;
    }

    private void ensureVisibleCapacity(int requiredInstances) {
        if (requiredInstances <= visibleCapacity) {
            return;
        }
        int newCapacity = visibleCapacity;
        // Each step adds half the capacity plus 256: from 256, a need of 1000 goes 256, 640, 1216.
        while (newCapacity < requiredInstances) {
            newCapacity += (newCapacity >> 1) + 256;
        }
        // The old contents are discarded. Both the arena and the subclass hook receive the new id,
        // so neither keeps using the deleted buffer.
        ChaosEngineGl.deleteBuffer(visibleBufferId);
        visibleBufferId = ChaosEngineGl.createStorageBuffer((long) newCapacity * Integer.BYTES, ChaosEngineGl.BufferUsage.DYNAMIC);
        visibleCapacity = newCapacity;
        if (arena != null) {
            arena.rebindVisibleIdBuffer(visibleBufferId);
        }
        onVisibleBufferResized(visibleBufferId);
    }

    /**
     * Called after the visible-id buffer was reallocated (id changed, contents lost); no-op by
     * default.
     */
    protected void onVisibleBufferResized(int newVisibleBufferId) {
    }

    private void rebuildDrawRuns() {
        drawRuns.clear();
        // Only adjacent slots merge, with textures compared by equals and render types by
        // identity. Slots A, A, B, A give the runs (A, 0, 2), (B, 2, 1) and (A, 3, 1).
        for (int index = 0; index < slots.size();) {
            DrawSlot first = slots.get(index);
            int runLength = 1;
            while (index + runLength < slots.size()) {
                DrawSlot candidate = slots.get(index + runLength);
                if (!candidate.texture.equals(first.texture) || candidate.renderType != first.renderType) {
                    break;
                }
                runLength++;
            }
            drawRuns.add(new DrawRun(first.texture, first.renderType, index, runLength));
            index += runLength;
        }
    }

    private void uploadCommandTemplate() {
        int slotCount = slots.size();
        for (int index = 0; index < slotCount; index++) {
            // Resets every command's instance count each frame before the cull fills the command
            // buffer. The other three ints stay as rebuildLayout wrote them.
            commandMirror.putInt(index * COMMAND_BYTES + Integer.BYTES, 0);
        }
        // The duplicate shares memory but has its own position and limit, so the mirror's state is
        // untouched. The uploaded range covers only the current slots.
        ByteBuffer slice = commandMirror.duplicate().order(ByteOrder.nativeOrder());
        slice.position(0).limit(slotCount * COMMAND_BYTES);
        ChaosEngineGl.uploadStorageRange(commandBufferId, 0L, slice);
    }

    @Override
    public void close() {
        // The storage, pose bank and arena are released before the scene's own buffers, programs
        // and native memory.
        storage().close();
        poseBank.close();
        if (arena != null) {
            arena.close();
        }
        ChaosEngineGl.deleteBuffer(commandBufferId);
        ChaosEngineGl.deleteBuffer(visibleBufferId);
        ChaosEngineGl.deleteProgram(cullProgram);
        ChaosEngineGl.deleteProgram(drawProgram);
        if (commandMirror != null) {
            MemoryUtil.memFree(commandMirror);
            commandMirror = null;
        }
        MemoryUtil.memFree(planeScratch);
        slots.clear();
        slotsByModel.clear();
        drawRuns.clear();
    }

    /**
     * Per-registration draw data, fixed after construction except for the instance count, changed
     * by add and remove, and the base instance, set by rebuildLayout.
     */
    private static final class DrawSlot {
        private final ResourceLocation texture;
        private final RenderType renderType;
        private final int firstVertex;
        private final int vertexCount;
        private final int poseBase;
        private final int bucketCount;
        private final int boneCount;
        private final float boundingRadius;
        private int instanceCount;
        private int baseInstance;

        private DrawSlot(
                ResourceLocation texture,
                RenderType renderType,
                int firstVertex,
                int vertexCount,
                int poseBase,
                int bucketCount,
                int boneCount,
                float boundingRadius
        ) {
            this.texture = texture;
            this.renderType = renderType;
            this.firstVertex = firstVertex;
            this.vertexCount = vertexCount;
            this.poseBase = poseBase;
            this.bucketCount = bucketCount;
            this.boneCount = boneCount;
            this.boundingRadius = boundingRadius;
        }
    }

    /**
     * A span of consecutive slot indices sharing texture and render type. Because commands are
     * stored in slot order, firstSlot is also the index of the run's first command.
     */
    protected record DrawRun(ResourceLocation texture, RenderType renderType, int firstSlot, int slotCount) {
    }

    private record ModelKey(
            BakedGeoModel model,
            @Nullable String clipName,
            ResourceLocation texture,
            RenderType renderType
    ) {
        @Nullable
        public String clipName() {
            return this.clipName;
        }
    }

    /**
     * Cull shader uniform locations, cached once per program at construction.
     */
    private static final class CullUniforms {
        private final int instanceCount;
        private final int cameraBlock;
        private final int cameraFrac;
        private final int maxDistance;
        private final int frustumPlanes;

        private CullUniforms(int program) {
            this.instanceCount = ChaosEngineGl.uniformLocation(program, "InstanceCount");
            this.cameraBlock = ChaosEngineGl.uniformLocation(program, "CameraBlock");
            this.cameraFrac = ChaosEngineGl.uniformLocation(program, "CameraFrac");
            this.maxDistance = ChaosEngineGl.uniformLocation(program, "MaxDistance");
            this.frustumPlanes = ChaosEngineGl.uniformLocation(program, "FrustumPlanes");
        }
    }

    /**
     * Draw shader uniform locations; each name must match a declaration in the draw shader.
     */
    private static final class DrawUniforms {
        private final int projectionMatrix;
        private final int modelViewMatrix;
        private final int cameraBlock;
        private final int cameraFrac;
        private final int engineTime;
        private final int partialTick;
        private final int sampler0;
        private final int sampler2;
        private final int fogColor;
        private final int fogStart;
        private final int fogEnd;
        private final int alphaCutoff;
        private final int light0Direction;
        private final int light1Direction;

        private DrawUniforms(int program) {
            this.projectionMatrix = ChaosEngineGl.uniformLocation(program, "ProjMat");
            this.modelViewMatrix = ChaosEngineGl.uniformLocation(program, "ModelViewMat");
            this.cameraBlock = ChaosEngineGl.uniformLocation(program, "CameraBlock");
            this.cameraFrac = ChaosEngineGl.uniformLocation(program, "CameraFrac");
            this.engineTime = ChaosEngineGl.uniformLocation(program, "EngineTime");
            this.partialTick = ChaosEngineGl.uniformLocation(program, "PartialTick");
            this.sampler0 = ChaosEngineGl.uniformLocation(program, "Sampler0");
            this.sampler2 = ChaosEngineGl.uniformLocation(program, "Sampler2");
            this.fogColor = ChaosEngineGl.uniformLocation(program, "FogColor");
            this.fogStart = ChaosEngineGl.uniformLocation(program, "FogStart");
            this.fogEnd = ChaosEngineGl.uniformLocation(program, "FogEnd");
            this.alphaCutoff = ChaosEngineGl.uniformLocation(program, "AlphaCutoff");
            this.light0Direction = ChaosEngineGl.uniformLocation(program, "Light0Direction");
            this.light1Direction = ChaosEngineGl.uniformLocation(program, "Light1Direction");
        }
    }
}
