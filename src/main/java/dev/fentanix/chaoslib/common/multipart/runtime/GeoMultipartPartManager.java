/*
 * Builds and drives the parts of one multipart entity. The constructor hands the owner a registrar
 * whose factory turns model bones into parts, then fills the previous poses, the collision
 * snapshots, the definition and the rig hash from those parts. Snapshots are looked up by part
 * index, so each part's index must equal its position in registration order. Each tick, tickStart
 * copies the current poses into previousPoses. The pose writes that follow refresh snapshots one
 * part at a time, and tickEnd refreshes them all before physics reads them.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartDefinition;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartLocalBox;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartRegistrar;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPoseProvider;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPoseSource;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPositionWriter;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoCube;
import dev.fentanix.chaoslib.common.cache.object.GeoQuad;
import dev.fentanix.chaoslib.common.cache.object.GeoVertex;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartPhysics;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * The runtime of one multipart entity: its parts, their current and previous bone poses, the snapshots collision
 * reads, and its definition with the rig hash clients check. Each tick it writes the poses from the entity's pose
 * source, then runs the part physics, then syncs the poses to tracking players on the server or predicts them on the
 * client.
 */
public final class GeoMultipartPartManager<T extends Entity & GeoMultipartEntity> {
    /**
     * Shared by every manager and used only when the owner is in a server level, where models load
     * through the server's resource manager.
     */
    private static final GeoMultipartModelCache MODELS = new GeoMultipartModelCache();
    /**
     * Floor for each local box dimension in blocks: a zero-thickness plane becomes 0.01 thick.
     */
    private static final float MIN_BOX_SIZE = 0.01F;

    private final T owner;
    private final List<GeoEntityPart<T>> parts;
    /**
     * The LinkedHashSet keeps registration order and drops repeats, so two parts on one bone give
     * a single entry.
     */
    private final Set<String> trackedBones;
    /**
     * Indexed by part index; filled at construction and again at every tickStart.
     */
    private final GeoTrackedBonePose[] previousPoses;
    /**
     * Kept in registration order and handed to collision as a live list whose entries change as
     * poses are written.
     */
    private final List<PartState> snapshots;
    private final GeoMultipartDefinition definition;
    /**
     * Computed once, because the parts never change after construction.
     */
    private final long rigHash;
    private final GeoMultipartPositionWriter<T> writer = new GeoMultipartPositionWriter<>(this);
    @Nullable
    private GeoMultipartPoseProvider<T> poseProvider;

    @SuppressWarnings("unchecked")
    private GeoMultipartPartManager(T owner) {
        this.owner = owner;
        // Registration can call partFromModel, which reads owner, so owner has to be assigned
        // before this line.
        GeoMultipartPartRegistrar registrar = new GeoMultipartPartRegistrar(this::partFromModel);
        owner.registerMultipartParts(registrar);
        List<GeoEntityPart<T>> registered = new ArrayList<>();
        Set<String> bones = new LinkedHashSet<>();
        for (GeoEntityPart<?> part : registrar.parts()) {
            registered.add((GeoEntityPart<T>) part);
            bones.add(part.getTrackedBoneName());
        }
        this.parts = List.copyOf(registered);
        this.trackedBones = Collections.unmodifiableSet(bones);
        // Each part index must fall in 0 to parts.size() - 1.
        this.previousPoses = new GeoTrackedBonePose[parts.size()];
        this.snapshots = new ArrayList<>(parts.size());
        List<GeoMultipartDefinition.Part> definitionParts = new ArrayList<>();
        for (GeoEntityPart<T> part : parts) {
            // Starting the previous pose equal to the current one means the first frame shows no
            // motion.
            previousPoses[part.getPartIndex()] = part.getTrackedPose();
            snapshots.add(new PartState(part));
            definitionParts.add(part.toDefinitionPart());
        }
        this.definition = new GeoMultipartDefinition(definitionId(owner), 0, definitionParts);
        // The definition is encoded, the encoding is hashed, and that hash is compacted to a long.
        this.rigHash = GeoMultipartDefinitionCodec.compactHash(GeoMultipartDefinitionCodec.hash(GeoMultipartDefinitionCodec.encode(definition)));
        // Fills the snapshots so collision queries work before the first tick.
        updateSnapshots();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static GeoMultipartPartManager<?> create(GeoMultipartEntity entity) {
        if (!(entity instanceof Entity)) throw new IllegalArgumentException("A multipart entity must be an Entity: " + entity);
        return new GeoMultipartPartManager((Entity & GeoMultipartEntity) entity);
    }

    private static ResourceLocation definitionId(Entity owner) {
        // The entity type's registry key comes first, then the model resource, then a fixed
        // fallback id.
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType());
        if (typeId != null) return typeId;
        ResourceLocation model = ((GeoMultipartEntity) owner).getMultipartModelResource();
        return model != null ? model : ChaosLib.id("unregistered_multipart");
    }

    /** A part made of the model's cubes of {@code boneName}, each cube one local box around the bone's pivot. */
    private GeoEntityPart<?> partFromModel(String boneName) {
        ResourceLocation modelId = owner.getMultipartModelResource();
        if (modelId == null) throw new IllegalStateException(owner.getType() + " tracks bone " + boneName + " but has no multipart model");
        // Off the server the model comes straight from GeoModelLoader, with no cache.
        BakedGeoModel model = owner.level() instanceof ServerLevel level
                ? MODELS.loadModel(modelId, level.getServer().getResourceManager())
                : GeoModelLoader.load(modelId);
        // A tracked bone that is missing from the model fails registration with an exception.
        GeoBone bone = model.getBone(boneName).orElseThrow(() -> new IllegalStateException("Model " + modelId + " has no bone " + boneName));
        // Dividing by 16 turns model units into blocks: a pivot of 8 becomes 0.5.
        float pivotX = bone.getInitialPivotX() / 16.0F;
        float pivotY = bone.getInitialPivotY() / 16.0F;
        float pivotZ = bone.getInitialPivotZ() / 16.0F;
        List<GeoMultipartLocalBox> boxes = new ArrayList<>();
        for (GeoCube cube : bone.getCubes()) {
            // The cube centre is the mean of every vertex of its non-null quads; six quads of four
            // vertices give 24 samples.
            float[] center = new float[3];
            int count = 0;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    center[0] += vertex.x();
                    center[1] += vertex.y();
                    center[2] += vertex.z();
                    count++;
                }
            }
            // A cube with no vertices has no centre, so it adds no box.
            if (count == 0) continue;
            // The rotation is built in Z, Y, X order from the cube's stored angles.
            Quaternionf rotation = new Quaternionf().rotateZYX(cube.rotation().z(), cube.rotation().y(), cube.rotation().x());
            // Flat cubes (planes) still get a little thickness: a box needs a positive size on every axis.
            boxes.add(new GeoMultipartLocalBox(Math.max(cube.size().x() / 16.0F, MIN_BOX_SIZE), Math.max(cube.size().y() / 16.0F, MIN_BOX_SIZE),
                    Math.max(cube.size().z() / 16.0F, MIN_BOX_SIZE), center[0] / count - pivotX, center[1] / count - pivotY, center[2] / count - pivotZ,
                    rotation.x, rotation.y, rotation.z, rotation.w));
        }
        // A bone with no usable cubes gets a default 0.25-block part with no offset and no local
        // boxes.
        if (boxes.isEmpty()) return new GeoEntityPart<>(owner, boneName, 0.25F, 0.25F, 0.25F, 0.0F, 0.0F, 0.0F);
        // The part's own size is the extent of its boxes around the bone's pivot.
        float[] extent = new float[3];
        for (GeoMultipartLocalBox box : boxes) {
            // Half the box diagonal bounds the box at any rotation. A 1x1x1 box has radius about
            // 0.866, so with its centre at x = 0.5 the x extent becomes about 1.366.
            float radius = (float) Math.sqrt(box.width() * box.width() + box.height() * box.height() + box.depth() * box.depth()) / 2.0F;
            extent[0] = Math.max(extent[0], Math.abs(box.centerX()) + radius);
            extent[1] = Math.max(extent[1], Math.abs(box.centerY()) + radius);
            extent[2] = Math.max(extent[2], Math.abs(box.centerZ()) + radius);
        }
        // The extents are measured from the pivot to one side, so doubling them gives full sizes;
        // the example above yields a width of about 2.73.
        return new GeoEntityPart<>(owner, boneName, extent[0] * 2.0F, extent[1] * 2.0F, extent[2] * 2.0F, 0.0F, 0.0F, 0.0F, new Quaternionf(), boxes);
    }

    public T getOwner() {
        return owner;
    }

    public List<GeoEntityPart<T>> getParts() {
        return parts;
    }

    public Set<String> getTrackedBones() {
        return trackedBones;
    }

    public List<? extends GeoMultipartPartState> getPartSnapshots() {
        return snapshots;
    }

    public GeoMultipartDefinition getDefinition() {
        return definition;
    }

    /** The compact hash of the encoded definition; clients drop poses sent for another rig. */
    public long getRigHash() {
        return rigHash;
    }

    @Nullable
    public GeoMultipartPoseProvider<T> getPoseProvider() {
        return poseProvider;
    }

    /** Lets {@code provider} pose the parts on the server (pose source EXTERNAL_SERVER); null removes it. */
    public void setPoseProvider(@Nullable GeoMultipartPoseProvider<T> provider) {
        this.poseProvider = provider;
    }

    /** Sets the raw pose of the tracked bone {@code boneName}. */
    public void setPartPose(String boneName, GeoTrackedBonePose pose) {
        // Only the first part on that bone is updated, and an unknown bone name is ignored.
        for (GeoEntityPart<T> part : parts) {
            if (part.getTrackedBoneName().equals(boneName)) {
                part.setTrackedPose(pose);
                // Only this part's snapshot is refreshed; the others keep their last state.
                snapshots.get(part.getPartIndex()).update();
                return;
            }
        }
    }

    public void applyTrackedBonePoses(Map<String, GeoTrackedBonePose> poses) {
        for (Map.Entry<String, GeoTrackedBonePose> entry : poses.entrySet()) {
            setPartPose(entry.getKey(), entry.getValue());
        }
    }

    public float getOwnerBodyYaw() {
        // Living entities turn by body yaw, all others by their plain yaw.
        return owner instanceof LivingEntity living ? living.yBodyRot : owner.getYRot();
    }

    /** The point {@code forward}, {@code side} (to the left) and {@code up} blocks from the owner, turned with its body. */
    public Vec3 resolveYawOffset(double forward, double side, double up) {
        // At yaw 0, forward 1 gives an offset of (0, 0, 1) and side 1 gives (1, 0, 0); at yaw 90,
        // forward 1 gives (-1, 0, 0).
        double yaw = Math.toRadians(getOwnerBodyYaw());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        return owner.position().add(-sin * forward + cos * side, up, cos * forward + sin * side);
    }

    /** The owner's box and every part's box. */
    public AABB getBroadPhaseBoundingBox() {
        AABB box = owner.getBoundingBox();
        for (PartState state : snapshots) {
            // Each part box widens the union, so the result always contains the owner's own box.
            box = box.minmax(state.enclosingBox());
        }
        return box;
    }

    /** Starts a tick: the current poses become the previous ones. */
    public void tickStart() {
        // The copy has to happen before updateSnapshots so each snapshot's previousPose matches
        // the new previous pose.
        for (GeoEntityPart<T> part : parts) {
            previousPoses[part.getPartIndex()] = part.getTrackedPose();
        }
        updateSnapshots();
    }

    /** Ends a tick: writes the poses from the pose source, moves entities against the parts, then syncs or predicts. */
    public void tickEnd() {
        boolean client = owner.level().isClientSide();
        GeoMultipartPoseSource source = owner.getMultipartPoseSource();
        switch (source) {
            // This runs on both sides, so client and server compute the poses the same way.
            case SERVER -> owner.writeMultipartPositions(writer);
            case SERVER_ANIMATION -> {
                // On the server the animation runtime writes the poses; when it returns false, the
                // entity's own writer runs instead. On the client nothing is written here.
                if (!client && !GeoMultipartServerAnimationRuntime.write(owner, owner, writer)) owner.writeMultipartPositions(writer);
            }
            case EXTERNAL_SERVER -> {
                // Without a provider, or on the client, the poses stay as they were last set.
                if (!client && poseProvider != null) poseProvider.writePoses(owner, writer, owner.level().getGameTime());
            }
            case CLIENT_VISUAL_ONLY -> {
            }
        }
        // Physics reads the snapshots, so they must reflect this tick's poses first.
        updateSnapshots();
        GeoMultipartPhysics.tick(owner);
        if (!client) {
            GeoMultipartServerPoseSync.tick(owner, owner);
        } else if (source == GeoMultipartPoseSource.SERVER_ANIMATION) {
            // Only server-animated entities are predicted on the client; the other sources rely on
            // what was written above.
            GeoMultipartClientAnimationRuntime.predict(owner, owner);
        }
    }

    /** Makes the previous poses equal the current ones, so a fresh entity's parts do not appear to move. */
    public void resetPreviousPoses() {
        // tickStart both copies the current poses and refreshes the snapshots, which is exactly
        // what a fresh entity needs.
        tickStart();
    }

    public void assignPartIds(int entityId) {
        for (GeoEntityPart<T> part : parts) {
            // Parts take the ids right after the entity's: entity 40 with three parts gives 41, 42
            // and 43.
            part.setPartId(entityId + 1 + part.getPartIndex());
        }
    }

    private void updateSnapshots() {
        for (PartState state : snapshots) {
            state.update();
        }
    }

    private final class PartState implements GeoMultipartPartState {
        private final GeoEntityPart<T> part;
        private GeoTrackedBonePose pose;
        private GeoTrackedBonePose previousPose;
        private AABB enclosingBox;

        private PartState(GeoEntityPart<T> part) {
            this.part = part;
        }

        private void update() {
            // Both poses go through resolveTrackedPose, so current and previous are read the same
            // way.
            pose = part.resolveTrackedPose(part.getTrackedPose());
            previousPose = part.resolveTrackedPose(previousPoses[part.getPartIndex()]);
            // The enclosing box follows the current pose only, not the previous one.
            enclosingBox = part.computeEnclosingBox(pose);
        }

        @Override
        public GeoEntityPart<?> part() {
            return part;
        }

        @Override
        public GeoTrackedBonePose pose() {
            return pose;
        }

        @Override
        public GeoTrackedBonePose previousPose() {
            return previousPose;
        }

        @Override
        public AABB enclosingBox() {
            return enclosingBox;
        }
    }
}
