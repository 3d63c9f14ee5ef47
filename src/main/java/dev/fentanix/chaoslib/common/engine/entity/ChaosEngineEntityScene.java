/*
 * Retained GPU scene for entity instances. It gives the base retained scene the entity cull
 * compute shader, the draw shaders and starting arena and pose-bank sizes. Per-instance records
 * live in a ChaosEngineEntityTable that storage() returns. addInstance copies a draw slot's pose
 * base, bucket count, bone count and bounding radius into a new record, and later calls update
 * that record's position, animation phase or pose fields by slot. The transient pose methods turn
 * a baked model into its GPU mesh for the pose bank, so acquire, write and release should be given
 * the same model.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.engine.ChaosEngineInstanceStorage;
import dev.fentanix.chaoslib.common.engine.ChaosEngineRetainedScene;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

@ClientOnly
public final class ChaosEngineEntityScene extends ChaosEngineRetainedScene {
    private static final String CULL_SHADER = "assets/chaoslib/shaders/internal/engine/entity_cull.comp";
    private static final String DRAW_VERTEX_SHADER = "assets/chaoslib/shaders/internal/engine/entity_draw.vsh";
    private static final String DRAW_FRAGMENT_SHADER = "assets/chaoslib/shaders/internal/engine/draw.fsh";
    /**
     * These two sizes go to the base constructor as the starting arena vertex count and pose bank
     * capacity.
     */
    private static final int INITIAL_ARENA_VERTICES = 65536;
    private static final int INITIAL_POSE_BANK_CAPACITY = 4096;

    private final ChaosEngineEntityTable instances;

    public ChaosEngineEntityScene(int initialInstanceCapacity) {
        super(initialInstanceCapacity, INITIAL_ARENA_VERTICES, INITIAL_POSE_BANK_CAPACITY, CULL_SHADER,
                DRAW_VERTEX_SHADER, DRAW_FRAGMENT_SHADER);
        // The table receives the same initial capacity, but raises it to at least 256.
        this.instances = new ChaosEngineEntityTable(initialInstanceCapacity);
    }

    @Override
    protected ChaosEngineInstanceStorage storage() {
        return this.instances;
    }

    public int addInstance(int drawSlot, int x, int y, int z, float offsetX, float offsetY, float offsetZ,
                           float yaw, float pitch, float animationPhaseSeconds, float animationSpeed,
                           int tintArgb, int packedLight) {
        // The draw slot must already be known to the base scene, because its pose and radius data
        // seed the new record.
        DrawSlotInfo info = this.drawSlotInfo(drawSlot);
        // The slot may be a reused freed index, and the caller keeps it for tick, phase and pose
        // updates.
        int slot = this.instances.allocate();
        this.instances.write(slot, x, y, z, offsetX, offsetY, offsetZ, yaw, pitch, drawSlot,
                info.poseBase(), info.bucketCount(), info.boneCount(), tintArgb, packedLight,
                animationPhaseSeconds, animationSpeed, info.boundingRadius());
        // The base scene is notified only after the record is fully written.
        this.onInstanceAdded(drawSlot);
        return slot;
    }

    /**
     * The table keeps both the prior and the newest transform, so each call moves the newest into
     * the prior fields before storing these values.
     */
    public void tick(int slot, int x, int y, int z, float offsetX, float offsetY, float offsetZ, float yaw, float pitch) {
        this.instances.tick(slot, x, y, z, offsetX, offsetY, offsetZ, yaw, pitch);
    }

    public void updateInstancePhase(int slot, float animationPhaseSeconds, float animationSpeed) {
        this.instances.writeAnimationPhase(slot, animationPhaseSeconds, animationSpeed);
    }

    public int acquireTransientPoseSlot(BakedGeoModel model) {
        return this.poseBank().acquireTransientSlot(ChaosGpuGeoMesh.getOrCreate(model));
    }

    public int transientPoseBoneCount(BakedGeoModel model) {
        return ChaosGpuGeoMesh.getOrCreate(model).getIndexedBones().size();
    }

    public void writeTransientPose(int poseBase, BakedGeoModel model) {
        this.poseBank().writeTransientPose(poseBase, ChaosGpuGeoMesh.getOrCreate(model), model);
    }

    public void releaseTransientPoseSlot(int poseBase, BakedGeoModel model) {
        // Releasing needs the bone count, taken from the mesh's indexed bones, which is the same
        // number transientPoseBoneCount reports.
        this.poseBank().releaseTransientSlot(poseBase, ChaosGpuGeoMesh.getOrCreate(model).getIndexedBones().size());
    }

    /**
     * Only the pose fields are overwritten. For example, after acquiring a transient slot, pass
     * its pose base and the count from transientPoseBoneCount.
     */
    public void updateInstancePose(int slot, int poseBase, int bucketCount, int boneCount) {
        this.instances.writePoseSlot(slot, poseBase, bucketCount, boneCount);
    }
}
