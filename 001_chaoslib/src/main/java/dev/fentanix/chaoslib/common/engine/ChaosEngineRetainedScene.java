/*
 * Keeps a retained, GPU-driven scene of animated model instances. registerDraw turns each distinct
 * model, clip, texture and renderType combination into a draw slot: its mesh goes into one shared
 * arena and its poses go into the pose bank, while subclasses supply the per-instance storage.
 * Adding or removing instances only adjusts counters and marks the layout dirty. Each render call
 * rebuilds a dirty layout, giving every slot a contiguous instance range and one indirect command,
 * and grouping adjacent slots into draw runs. It then resets the command instance counts, runs a
 * compute cull over all instances, and issues one indirect multi-draw per run unless the
 * shader-pack hook already drew.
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

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Shared retained-mode engine machinery: the instance registry + the
 * world-vertex mesh arena + the pose bank + the multidraw cull{@code ->}draw
 * pipeline. Instance storage and the shader-pack draw path vary per subclass --
 * the base provides protected hooks that let subclasses own those pieces.
 */
@ClientOnly
public abstract class ChaosEngineRetainedScene
        implements AutoCloseable {

    /**
     * Storage-buffer binding points shared by the cull and draw passes; they must match the
     * bindings declared in the shaders that are passed in.
     */
    private static final int BINDING_INSTANCES = 0;

    private static final int BINDING_COMMANDS = 1;

    private static final int BINDING_VISIBLE = 2;

    private static final int BINDING_POSES = 4;

    /**
     * One indirect draw command is four ints written in this order: vertex count, instance count,
     * first vertex, base instance.
     */
    private static final int COMMAND_BYTES = 4 * Integer.BYTES;

    /**
     * Used to round the instance scan count up to whole compute dispatch groups.
     */
    private static final int CULL_GROUP_SIZE = 64;

    /**
     * Pose bucket count baked for slots whose clip resolves in the animation data; other slots get
     * a single bucket.
     */
    private static final int DEFAULT_POSE_BUCKETS = 64;

    // Light directions for the core draw path.
    private static final float LIGHT0_X = 0.2f;

    private static final float LIGHT0_Y = 1.0f;

    private static final float LIGHT0_Z = -0.7f;

    private static final float LIGHT1_X = -0.2f;

    private static final float LIGHT1_Y = 1.0f;

    private static final float LIGHT1_Z = 0.7f;

    /**
     * Only read when the arena is created lazily by the first registerDraw after construction or a
     * reset.
     */
    private final int initialArenaVertices;

    /**
     * Kept so resetGpuAllocations can build a replacement pose bank of the same starting size.
     */
    private final int poseBankInitialCapacity;

    /**
     * Not final because resetGpuAllocations closes and replaces it.
     */
    private ChaosEnginePoseBank poseBank;

    @Nullable
    private ChaosEngineMeshArena arena;

    /**
     * A slot's list index is both its public draw-slot id and its command index in the indirect
     * buffer.
     */
    private final List<DrawSlot> slots = new ArrayList<>();

    /**
     * Deduplicates registrations: an equal key returns the slot index it already has.
     */
    private final Map<ModelKey, Integer> slotsByModel = new HashMap<>();

    /**
     * Rebuilt from slots on every layout rebuild; it is empty until the first render after
     * registration.
     */
    private final List<DrawRun> drawRuns = new ArrayList<>();

    private final int cullProgram;

    private final int drawProgram;

    private final CullUniforms cullUniforms;

    private final DrawUniforms drawUniforms;

    private int commandBufferId;

    /**
     * Native-order CPU copy of the command buffer; its capacity only grows, starting at 256 bytes,
     * which is 16 commands.
     */
    private ByteBuffer commandMirror;

    private int visibleBufferId;

    /**
     * Capacity in ints (one visible instance id each), never below 256.
     */
    private int visibleCapacity;

    /**
     * Set by every change to slots or instance counts; render clears it by rebuilding the layout
     * before drawing.
     */
    private boolean layoutDirty = true;

    private int liveInstanceCount;

    /**
     * Off-heap space for six frustum planes of four floats each; it is freed in close.
     */
    private final FloatBuffer planeScratch = MemoryUtil.memAllocFloat(24);

    private final Matrix4f combinedMatrix = new Matrix4f();

    private final Matrix4f viewMatrixScratch = new Matrix4f();

    private final Vector4f planeScratchVector = new Vector4f();

    /**
     * The visible capacity is clamped up, so an initial instance capacity of 100 still allocates
     * room for 256 ids. Programs and uniform locations are resolved once here and reused every
     * frame.
     */
    protected ChaosEngineRetainedScene(int initialInstanceCapacity, int initialArenaVertices, int poseBankInitialCapacity, String cullShader, String drawVertexShader, String drawFragmentShader) {
        this.initialArenaVertices = initialArenaVertices;
        this.poseBankInitialCapacity = poseBankInitialCapacity;
        this.poseBank = new ChaosEnginePoseBank(poseBankInitialCapacity);
        this.visibleCapacity = Math.max(256, initialInstanceCapacity);
        this.visibleBufferId = ChaosEngineGl.createStorageBuffer(
                ((long) this.visibleCapacity) * Integer.BYTES, ChaosEngineGl.BufferUsage.DYNAMIC);
        this.commandMirror = MemoryUtil.memAlloc(256).order(ByteOrder.nativeOrder());
        this.commandBufferId = ChaosEngineGl.createStorageBuffer(256L, ChaosEngineGl.BufferUsage.DYNAMIC);
        this.cullProgram = ChaosEngineGl.createComputeProgram(cullShader);
        this.drawProgram = ChaosEngineGl.createDrawProgram(drawVertexShader, drawFragmentShader);
        this.cullUniforms = new CullUniforms(this.cullProgram);
        this.drawUniforms = new DrawUniforms(this.drawProgram);
    }

    /**
     * Subclass hook: the instance storage this render type writes into.
     */
    protected abstract ChaosEngineInstanceStorage storage();

    /**
     * Subclass hook for a shader-pack draw path.
     *
     * <p>Subclasses return {@code true} when they drew the visible instances
     * so the caller can skip the standard fallback. Return {@code false} (the
     * base default) to run the core draw pass over the draw runs.
     */
    protected boolean tryDrawShaderPack(ChaosWorldRenderContext context, Matrix4f modelView, ChaosEngineMeshArena boundArena, int cameraBlockX, int cameraBlockY, int cameraBlockZ, float cameraFracX, float cameraFracY, float cameraFracZ) {
        return false;
    }

    /**
     * Subclass hook fired after {@link #ensureVisibleCapacity(int)} reallocates
     * the visible-buffer SSBO and the mesh arena has been rebound to it, so
     * each subclass can update any state holding the old handle.
     */
    protected void onVisibleBufferResized(int newVisibleBufferId) {
    }

    /**
     * Subclass accessor for the per-engine pose-bank handle.
     */
    protected final ChaosEnginePoseBank poseBank() {
        return this.poseBank;
    }

    /**
     * Subclass accessor for the visible-ids buffer id.
     */
    protected final int visibleBufferId() {
        return this.visibleBufferId;
    }

    /**
     * First-class arena access for common indirect-command recording.
     */
    protected final ChaosEngineMeshArena requireArena() {
        // Throws NullPointerException when no draw has been registered since construction or the
        // last resetGpuAllocations.
        return Objects.requireNonNull(this.arena, "engine mesh arena");
    }

    /**
     * First-class access to the replayable same-state runs used by the
     * fallback MDI dispatch.
     */
    protected final List<DrawRun> drawRuns() {
        return this.drawRuns;
    }

    /**
     * First-instance offset assigned to a draw slot at the last layout rebuild.
     */
    protected final int baseInstanceOf(int drawSlot) {
        // Only current after the layout rebuild in render; while layoutDirty is set the value may
        // be stale.
        return this.slots.get(drawSlot).baseInstance;
    }

    /**
     * Counts instances added and not yet removed, across all draw slots.
     */
    public final int getLiveInstanceCount() {
        return this.liveInstanceCount;
    }

    public final int getDrawSlotCount() {
        return this.slots.size();
    }

    /**
     * Bone count cached at {@link #registerDraw} time.
     */
    public final int getBoneCount(int drawSlot) {
        return this.slots.get(drawSlot).boneCount;
    }

    /**
     * {@code boundingRadius} is the caller's already-computed per-model
     * frustum cull radius; it is stored with the draw slot.
     */
    public final int registerDraw(BakedGeoModel model, @Nullable GeoAnimationData animationData, @Nullable String clipName, class_2960 texture, class_1921 renderType, float boundingRadius) {
        // The key is a record, so lookups compare its four components by their equals; a repeat
        // registration keeps the first call's boundingRadius.
        ModelKey key = new ModelKey(model, clipName, texture, renderType);
        Integer existing = this.slotsByModel.get(key);
        if (existing != null) {
            return existing;
        }
        ChaosGpuGeoMesh mesh = ChaosGpuGeoMesh.getOrCreate(model);
        // The arena is created on the first registration, using that mesh's vertex stride for
        // every later upload.
        int firstVertex = this.ensureArena(mesh).upload(mesh);
        int poseBase = this.poseBank.bake(mesh, model, animationData, clipName, DEFAULT_POSE_BUCKETS);
        int boneCount = mesh.getIndexedBones().size();
        // Animated slots get DEFAULT_POSE_BUCKETS buckets only when both animationData and
        // clipName are present and the clip resolves; any null yields 1 bucket.
        int bucketCount = animationData != null && clipName != null && animationData.get(clipName) != null
                ? DEFAULT_POSE_BUCKETS
                : 1;
        DrawSlot slot = new DrawSlot(texture, renderType, firstVertex, mesh.getInstancedVertexCount(), poseBase, bucketCount, boneCount, boundingRadius);
        // New slots are appended, so earlier slot indices stay valid until clear.
        int slotIndex = this.slots.size();
        this.slots.add(slot);
        this.slotsByModel.put(key, slotIndex);
        this.layoutDirty = true;
        return slotIndex;
    }

    /**
     * Returns a fresh snapshot record, so subclasses cannot alter the slot through it.
     */
    protected final DrawSlotInfo drawSlotInfo(int drawSlot) {
        DrawSlot slot = this.slots.get(drawSlot);
        return new DrawSlotInfo(slot.poseBase, slot.bucketCount, slot.boneCount, slot.boundingRadius);
    }

    /**
     * Only updates counters and the dirty flag; it writes nothing into storage().
     */
    protected final void onInstanceAdded(int drawSlot) {
        this.slots.get(drawSlot).instanceCount++;
        this.liveInstanceCount++;
        this.layoutDirty = true;
    }

    private ChaosEngineMeshArena ensureArena(ChaosGpuGeoMesh mesh) {
        ChaosEngineMeshArena existing = this.arena;
        if (existing != null) {
            return existing;
        }
        ChaosEngineMeshArena created = new ChaosEngineMeshArena(this.initialArenaVertices, mesh.getVertexStride(), this.visibleBufferId);
        this.arena = created;
        return created;
    }

    public final void removeInstance(int drawSlot, int instanceSlot) {
        // The storage slot is freed before the counters change; the counter guard keeps a slot's
        // count from going below zero on repeated removals.
        this.storage().free(instanceSlot);
        DrawSlot slot = this.slots.get(drawSlot);
        if (slot.instanceCount > 0) {
            slot.instanceCount--;
            this.liveInstanceCount--;
        }
        // The layout is marked dirty even when the count was already zero.
        this.layoutDirty = true;
    }

    /**
     * Light is per-instance data in storage, so the layout and commands stay untouched.
     */
    public final void updateInstanceLight(int instanceSlot, int packedLight) {
        this.storage().writePackedLight(instanceSlot, packedLight);
    }

    /**
     * Leaves the arena and pose bank allocated with their contents; slot numbering restarts at 0,
     * so later registrations upload meshes and poses again.
     */
    public final void clear() {
        this.storage().clear();
        this.slots.clear();
        this.slotsByModel.clear();
        this.drawRuns.clear();
        this.liveInstanceCount = 0;
        this.layoutDirty = true;
    }

    /**
     * Closing and nulling the arena makes the next registerDraw build a fresh one; the pose bank
     * is swapped for a new one of the initial capacity before clear drops the slots.
     */
    public final void resetGpuAllocations() {
        if (this.arena != null) {
            this.arena.close();
            this.arena = null;
        }
        this.poseBank.close();
        this.poseBank = new ChaosEnginePoseBank(this.poseBankInitialCapacity);
        this.clear();
    }

    public final void render(ChaosWorldRenderContext context) {
        // Nothing is drawn with no live instances or no slots, which also keeps
        // uploadCommandTemplate from running with an empty range.
        if (this.liveInstanceCount == 0 || this.slots.isEmpty()) {
            return;
        }
        class_4184 camera = context.camera();
        if (camera == null || context.poseStack() == null) {
            return;
        }
        // The rebuild must come first: it can reallocate the command mirror and buffer that the
        // upload below writes.
        if (this.layoutDirty) {
            this.rebuildLayout();
        }
        this.storage().flush();
        this.uploadCommandTemplate();
        // The camera value is split per axis into an integer floor and a fractional part in [0,
        // 1); for example -3.25 gives block -4 and fraction 0.75.
        int cameraBlockX = (int) Math.floor(camera.method_19326().field_1352);
        int cameraBlockY = (int) Math.floor(camera.method_19326().field_1351);
        int cameraBlockZ = (int) Math.floor(camera.method_19326().field_1350);
        float cameraFracX = (float) (camera.method_19326().field_1352 - cameraBlockX);
        float cameraFracY = (float) (camera.method_19326().field_1351 - cameraBlockY);
        float cameraFracZ = (float) (camera.method_19326().field_1350 - cameraBlockZ);
        // The view matrix is RenderSystem's model-view matrix multiplied by the top matrix read
        // from context.poseStack().
        Matrix4f viewMatrix = this.viewMatrixScratch.set(RenderSystem.getModelViewMatrix())
                .mul(context.poseStack().method_23760().method_23761());
        // The frustum planes that dispatchCull extracts come from projection times view.
        this.combinedMatrix.set(context.projectionMatrix()).mul(viewMatrix);
        // The cull must run before the draw, since it writes the visible ids and the per-command
        // instance counts that the draw consumes.
        this.dispatchCull(cameraBlockX, cameraBlockY, cameraBlockZ, cameraFracX, cameraFracY, cameraFracZ);
        this.drawVisible(context, viewMatrix, cameraBlockX, cameraBlockY, cameraBlockZ, cameraFracX, cameraFracY, cameraFracZ);
    }

    private void dispatchCull(int cameraBlockX, int cameraBlockY, int cameraBlockZ, float cameraFracX, float cameraFracY, float cameraFracZ) {
        ChaosEngineGl.useProgram(this.cullProgram);
        // Uses the storage scan count, not liveInstanceCount, so every scanned storage entry is
        // tested.
        ChaosEngineGl.uniformInt(this.cullUniforms.instanceCount, this.storage().getScanCount());
        ChaosEngineGl.uniformInt3(this.cullUniforms.cameraBlock, cameraBlockX, cameraBlockY, cameraBlockZ);
        ChaosEngineGl.uniformFloat3(this.cullUniforms.cameraFrac, cameraFracX, cameraFracY, cameraFracZ);
        ChaosEngineGl.uniformFloat(this.cullUniforms.maxDistance, ChaosEngineConfig.getMaxRenderDistanceBlocks());
        this.planeScratch.clear();
        this.writePlane(0);
        this.writePlane(1);
        this.writePlane(2);
        this.writePlane(3);
        this.writePlane(4);
        this.writePlane(5);
        this.planeScratch.flip();
        ChaosEngineGl.uniformFloat4Array(this.cullUniforms.frustumPlanes, this.planeScratch);
        ChaosEngineGl.bindStorageBuffer(BINDING_INSTANCES, this.storage().getBufferId());
        ChaosEngineGl.bindStorageBuffer(BINDING_COMMANDS, this.commandBufferId);
        ChaosEngineGl.bindStorageBuffer(BINDING_VISIBLE, this.visibleBufferId);
        // Rounds up to whole groups: a scan count of 130 gives (130 + 63) / 64 = 3 groups, and a
        // count of 0 dispatches none.
        int groups = (this.storage().getScanCount() + CULL_GROUP_SIZE - 1) / CULL_GROUP_SIZE;
        ChaosEngineGl.dispatchVisibility(groups);
        ChaosGlDebug.check("ChaosEngineRetainedScene.dispatchCull");
    }

    /**
     * Writes the plane at JOML index plane as four floats, so the six calls fill all 24 floats
     * before the flip.
     */
    private void writePlane(int plane) {
        // Reuse a single Vector4f scratch for every plane.
        this.combinedMatrix.frustumPlane(plane, this.planeScratchVector);
        this.planeScratch.put(this.planeScratchVector.x);
        this.planeScratch.put(this.planeScratchVector.y);
        this.planeScratch.put(this.planeScratchVector.z);
        this.planeScratch.put(this.planeScratchVector.w);
    }

    private void drawVisible(ChaosWorldRenderContext context, Matrix4f modelView, int cameraBlockX, int cameraBlockY, int cameraBlockZ, float cameraFracX, float cameraFracY, float cameraFracZ) {
        class_310 minecraft = class_310.method_1551();
        // This call on the same object is mirrored by the one at the end of this method, so its
        // effect spans both the shader-pack and the core draw paths.
        minecraft.field_1773.method_22974().method_3316();
        ChaosEngineGl.bindIndirectCommands(this.commandBufferId);
        ChaosEngineMeshArena boundArena = this.requireArena();
        // The indirect command buffer and the arena are passed or bound before the hook, so a
        // subclass draw sees the same commands the cull just filled.
        boolean drewWithShaderPack = this.tryDrawShaderPack(context, modelView, boundArena, cameraBlockX, cameraBlockY, cameraBlockZ, cameraFracX, cameraFracY, cameraFracZ);
        if (!drewWithShaderPack) {
            this.drawVisibleCore(context, modelView, boundArena, RenderSystem.getShaderTexture(2), cameraBlockX, cameraBlockY, cameraBlockZ, cameraFracX, cameraFracY, cameraFracZ);
        }
        // Teardown runs whichever path drew, leaving no indirect buffer, arena binding or program
        // bound.
        ChaosEngineGl.unbindIndirectCommands();
        boundArena.unbind();
        ChaosEngineGl.useProgram(0);
        minecraft.field_1773.method_22974().method_3315();
        ChaosGlDebug.check("ChaosEngineRetainedScene.drawVisible");
    }

    /**
     * Uniforms, instance and pose buffers, and the lightmap are set once per pass; per run, only
     * the renderType state, the program and the unit-0 texture change.
     */
    private void drawVisibleCore(ChaosWorldRenderContext context, Matrix4f modelView, ChaosEngineMeshArena boundArena, int lightmapTextureId, int cameraBlockX, int cameraBlockY, int cameraBlockZ, float cameraFracX, float cameraFracY, float cameraFracZ) {
        ChaosEngineGl.useProgram(this.drawProgram);
        ChaosEngineGl.uniformMatrix4(this.drawUniforms.projectionMatrix, context.projectionMatrix());
        ChaosEngineGl.uniformMatrix4(this.drawUniforms.modelViewMatrix, modelView);
        ChaosEngineGl.uniformInt3(this.drawUniforms.cameraBlock, cameraBlockX, cameraBlockY, cameraBlockZ);
        ChaosEngineGl.uniformFloat3(this.drawUniforms.cameraFrac, cameraFracX, cameraFracY, cameraFracZ);
        ChaosEngineGl.uniformFloat(this.drawUniforms.engineTime, ChaosEngineConfig.currentAnimationSeconds());
        ChaosEngineGl.uniformFloat(this.drawUniforms.partialTick, context.partialTick());
        ChaosEngineGl.uniformInt(this.drawUniforms.sampler0, 0);
        ChaosEngineGl.uniformInt(this.drawUniforms.sampler2, 2);
        ChaosEngineGl.uniformFloat(this.drawUniforms.alphaCutoff, 0.1f);
        ChaosEngineGl.uniformFloat3(this.drawUniforms.light0Direction, LIGHT0_X, LIGHT0_Y, LIGHT0_Z);
        ChaosEngineGl.uniformFloat3(this.drawUniforms.light1Direction, LIGHT1_X, LIGHT1_Y, LIGHT1_Z);
        float[] fogColor = RenderSystem.getShaderFogColor();
        // The four-element fog color array is passed through component by component.
        ChaosEngineGl.uniformFloat4(this.drawUniforms.fogColor, fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        ChaosEngineGl.uniformFloat(this.drawUniforms.fogStart, RenderSystem.getShaderFogStart());
        ChaosEngineGl.uniformFloat(this.drawUniforms.fogEnd, RenderSystem.getShaderFogEnd());
        ChaosEngineGl.bindStorageBuffer(BINDING_INSTANCES, this.storage().getBufferId());
        ChaosEngineGl.bindStorageBuffer(BINDING_POSES, this.poseBank.getBufferId());
        // Bind lightmap unit 2 once for every draw-run.
        ChaosEngineGl.activateTextureUnit(2);
        ChaosEngineGl.bindTexture2D(lightmapTextureId);
        ChaosEngineGl.activateTextureUnit(0);
        boundArena.bind();
        for (DrawRun run : this.drawRuns) {
            class_1921 renderType = run.renderType();
            renderType.method_23516();
            // Re-bind after method_23516 -- the RenderType setup may install
            // its own shader program, overriding our bind from earlier in
            // this pass.
            ChaosEngineGl.useProgram(this.drawProgram);
            // Bind the run's texture to unit 0.
            ChaosEngineGl.activateTextureUnit(0);
            ChaosEngineGl.bindTexture2D(resolveTextureId(run.texture()));
            // A run covers consecutive commands: firstSlot 3 and slotCount 2 start at byte 48 and
            // read two 16-byte commands.
            ChaosEngineGl.drawTriangleRunsIndirect(((long) run.firstSlot()) * COMMAND_BYTES, run.slotCount(), COMMAND_BYTES);
            renderType.method_23518();
        }
    }

    /**
     * The texture is looked up by id on every call and every draw run.
     */
    protected static int resolveTextureId(class_2960 texture) {
        return class_310.method_1551().method_1531().method_4619(texture).method_4624();
    }

    private void rebuildLayout() {
        // At least one command's worth of space is required, so zero slots still leaves a valid
        // allocation.
        int requiredCommandBytes = Math.max(1, this.slots.size()) * COMMAND_BYTES;
        if (this.commandMirror.capacity() < requiredCommandBytes) {
            MemoryUtil.memFree(this.commandMirror);
            this.commandMirror = MemoryUtil.memAlloc(requiredCommandBytes).order(ByteOrder.nativeOrder());
            // The GPU buffer is recreated together with the mirror; its contents are filled later
            // by uploadCommandTemplate.
            ChaosEngineGl.deleteBuffer(this.commandBufferId);
            this.commandBufferId = ChaosEngineGl.createStorageBuffer(requiredCommandBytes, ChaosEngineGl.BufferUsage.DYNAMIC);
        }
        int baseInstance = 0;
        for (int index = 0; index < this.slots.size(); index++) {
            DrawSlot slot = this.slots.get(index);
            // Base instances are a running sum of instance counts: counts 3, 0 and 5 give bases 0,
            // 3 and 3 and a total of 8.
            slot.baseInstance = baseInstance;
            baseInstance += slot.instanceCount;
            int offset = index * COMMAND_BYTES;
            this.commandMirror.putInt(offset, slot.vertexCount);
            // The instance count is written as 0 here and reset again before every upload.
            this.commandMirror.putInt(offset + Integer.BYTES, 0);
            this.commandMirror.putInt(offset + 2 * Integer.BYTES, slot.firstVertex);
            this.commandMirror.putInt(offset + 3 * Integer.BYTES, slot.baseInstance);
        }
        // The visible buffer must hold one id per live instance across all slots.
        this.ensureVisibleCapacity(baseInstance);
        this.rebuildDrawRuns();
        this.layoutDirty = false;
    }

    private void ensureVisibleCapacity(int requiredInstances) {
        // Growth adds half the current capacity plus 256 on each step until the requirement fits:
        // from 256 to fit 1000 it goes 256 to 640 to 1216.
        if (requiredInstances <= this.visibleCapacity) {
            return;
        }
        int newCapacity = this.visibleCapacity;
        while (newCapacity < requiredInstances) {
            newCapacity += newCapacity >> 1;
            newCapacity += 256;
        }
        // The old buffer is deleted, not copied; its ids are rewritten by the next cull pass.
        ChaosEngineGl.deleteBuffer(this.visibleBufferId);
        this.visibleBufferId = ChaosEngineGl.createStorageBuffer(((long) newCapacity) * Integer.BYTES, ChaosEngineGl.BufferUsage.DYNAMIC);
        this.visibleCapacity = newCapacity;
        // Rebind the mesh arena against the new visible-id buffer.
        if (this.arena != null) {
            this.arena.rebindVisibleIdBuffer(this.visibleBufferId);
        }
        // Notify the subclass so it can rebind any state that captured the
        // old visibleBufferId handle.
        this.onVisibleBufferResized(this.visibleBufferId);
    }

    /**
     * Only adjacent slots merge into a run: texture is compared with equals and renderType by
     * reference, so equal slots that are not next to each other still form separate runs.
     */
    private void rebuildDrawRuns() {
        this.drawRuns.clear();
        for (int index = 0; index < this.slots.size();) {
            DrawSlot first = this.slots.get(index);
            int runLength = 1;
            while (index + runLength < this.slots.size()) {
                DrawSlot candidate = this.slots.get(index + runLength);
                if (!candidate.texture.equals(first.texture) || candidate.renderType != first.renderType) {
                    break;
                }
                runLength++;
            }
            this.drawRuns.add(new DrawRun(first.texture, first.renderType, index, runLength));
            index += runLength;
        }
    }

    /**
     * Called every frame, after any layout rebuild, so every command reaches the cull pass with an
     * instance count of zero.
     */
    private void uploadCommandTemplate() {
        // Reset the instanceCount field (offset +4) per slot before
        // re-uploading the template; the cull pass fills it in each frame.
        int slotCount = this.slots.size();
        for (int index = 0; index < slotCount; index++) {
            this.commandMirror.putInt(index * COMMAND_BYTES + Integer.BYTES, 0);
        }
        // Upload only the commands of the current slots.
        ByteBuffer slice = this.commandMirror.duplicate().order(ByteOrder.nativeOrder());
        slice.position(0).limit(slotCount * COMMAND_BYTES);
        ChaosEngineGl.uploadStorageRange(this.commandBufferId, 0L, slice);
    }

    @Override
    public void close() {
        this.storage().close();
        this.poseBank.close();
        if (this.arena != null) {
            this.arena.close();
        }
        ChaosEngineGl.deleteBuffer(this.commandBufferId);
        ChaosEngineGl.deleteBuffer(this.visibleBufferId);
        ChaosEngineGl.deleteProgram(this.cullProgram);
        ChaosEngineGl.deleteProgram(this.drawProgram);
        if (this.commandMirror != null) {
            MemoryUtil.memFree(this.commandMirror);
            this.commandMirror = null;
        }
        MemoryUtil.memFree(this.planeScratch);
        this.slots.clear();
        this.slotsByModel.clear();
        this.drawRuns.clear();
    }

    /**
     * The deduplication key: the same model drawn with a different clip, texture or renderType
     * gets a slot of its own.
     */
    private record ModelKey(BakedGeoModel model, @Nullable String clipName, class_2960 texture, class_1921 renderType) {
    }

    /**
     * Read-only draw-slot data exposed to subclasses: pose-bank base, pose
     * bucket count, bone count and cull radius.
     */
    public record DrawSlotInfo(int poseBase, int bucketCount, int boneCount, float boundingRadius) {
    }

    /**
     * A run of consecutive draw slots that share a texture and renderType, replayed with a single
     * indirect multi-draw.
     */
    public record DrawRun(class_2960 texture, class_1921 renderType, int firstSlot, int slotCount) {
    }

    private static final class DrawSlot {

        private final class_2960 texture;

        private final class_1921 renderType;

        /**
         * Arena vertex offset returned by the upload in registerDraw.
         */
        private final int firstVertex;

        private final int vertexCount;

        /**
         * Offset into the pose bank returned by bake for this slot's mesh and clip.
         */
        private final int poseBase;

        private final int bucketCount;

        private final int boneCount;

        private final float boundingRadius;

        /**
         * Changed by onInstanceAdded and removeInstance; it determines how many ids the next
         * rebuild reserves for this slot.
         */
        private int instanceCount;

        /**
         * Assigned by rebuildLayout as the running sum of the instance counts of earlier slots.
         */
        private int baseInstance;

        private DrawSlot(class_2960 texture, class_1921 renderType, int firstVertex, int vertexCount, int poseBase, int bucketCount, int boneCount, float boundingRadius) {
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
     * Uniform locations for the cull program, looked up by name once; the names must match the
     * cull shader's declarations.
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
     * Uniform locations for the core draw program, looked up once in the constructor and set on
     * every drawVisibleCore call.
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
