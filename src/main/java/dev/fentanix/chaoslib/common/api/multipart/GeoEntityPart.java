package dev.fentanix.chaoslib.common.api.multipart;

import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitboxMath;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * One hitbox of a multipart entity, attached to a tracked bone: a box of {@code width x height x depth} centred at a
 * local offset (and rotation) from the bone's pose, or a composite of local boxes. It is not an entity; the pose is
 * passed to every geometric query, so server and client share the code. The {@code can*} checks combine the owner's
 * callbacks with {@link GeoMultipartRules}.
 */
public class GeoEntityPart<T extends Entity & GeoMultipartEntity> {
    private final T owner;
    private final String trackedBoneName;
    private final float width;
    private final float height;
    private final float depth;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final Quaternionf localRotation;
    private final List<GeoMultipartLocalBox> boxes;
    private final List<GeoMultipartLocalBox> shape;
    /**
     * Both stay -1 until set at registration.
     */
    private int partIndex = -1;
    private int partId = -1;
    private GeoTrackedBonePose trackedPose;

    public GeoEntityPart(T owner, String trackedBoneName, float width, float height, float depth, float offsetX, float offsetY, float offsetZ) {
        this(owner, trackedBoneName, width, height, depth, offsetX, offsetY, offsetZ, new Quaternionf(), List.of());
    }

    /** A part with a local rotation and, when {@code boxes} is not empty, made of those boxes. */
    public GeoEntityPart(T owner, String trackedBoneName, float width, float height, float depth, float offsetX, float offsetY, float offsetZ,
                         Quaternionf localRotation, List<GeoMultipartLocalBox> boxes) {
        this.owner = owner;
        this.trackedBoneName = trackedBoneName;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        // Copied so later changes to the caller's quaternion do not reach this part, and
        // normalized so only a unit rotation is stored.
        this.localRotation = new Quaternionf(localRotation).normalize();
        this.boxes = List.copyOf(boxes);
        // An empty box list becomes one box of the part's own size, so every query has a shape;
        // boxes itself stays empty so the definition records a simple part.
        this.shape = boxes.isEmpty() ? List.of(new GeoMultipartLocalBox(width, height, depth, 0, 0, 0, 0, 0, 0, 1)) : this.boxes;
        // Until the first pose arrives, the bone is placed at the owner's position.
        this.trackedPose = GeoTrackedBonePose.atPosition(owner.position());
    }

    public T getOwner() {
        return owner;
    }

    public String getTrackedBoneName() {
        return trackedBoneName;
    }

    /** The part's index in its owner's registration order, or -1 before registration. */
    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    /** The network id of the part: the owner's entity id plus one plus its index. */
    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    /** The raw pose of the tracked bone, before this part's offset and rotation. */
    public GeoTrackedBonePose getTrackedPose() {
        return trackedPose;
    }

    public void setTrackedPose(GeoTrackedBonePose trackedPose) {
        this.trackedPose = trackedPose;
    }

    /** The part's own pose from its bone's raw pose: the local offset and rotation applied. */
    public GeoTrackedBonePose resolveTrackedPose(GeoTrackedBonePose bonePose) {
        GeoTrackedBonePose offset = bonePose.withLocalOffset(offsetX, offsetY, offsetZ);
        // The offset is taken in the bone's frame, and the local rotation is multiplied after the
        // bone's rotation, so it turns within the bone's frame.
        return new GeoTrackedBonePose(offset.position(), bonePose.rotation().mul(localRotation));
    }

    /** This part as a definition entry. */
    public GeoMultipartDefinition.Part toDefinitionPart() {
        // Writes boxes rather than shape, so a simple part stays non-composite in the definition.
        return new GeoMultipartDefinition.Part(trackedBoneName, width, height, depth, offsetX, offsetY, offsetZ,
                localRotation.x, localRotation.y, localRotation.z, localRotation.w, boxes);
    }

    /**
     * Every geometric query uses shape, so simple and composite parts share one path.
     */
    public AABB computeEnclosingBox(GeoTrackedBonePose pose) {
        return GeoMultipartHitboxMath.enclosingBox(pose, shape);
    }

    public Optional<GeoMultipartSweepResult> sweepAgainst(GeoTrackedBonePose pose, Vec3 center, double hx, double hy, double hz, Vec3 movement) {
        return GeoMultipartHitboxMath.sweepAabb(pose, shape, center, hx, hy, hz, movement);
    }

    public boolean intersectsAabb(GeoTrackedBonePose pose, Vec3 center, double hx, double hy, double hz) {
        return GeoMultipartHitboxMath.intersectsAabb(pose, shape, center, hx, hy, hz);
    }

    public Vec3 computePenetration(GeoTrackedBonePose pose, Vec3 center, double hx, double hy, double hz) {
        return GeoMultipartHitboxMath.penetration(pose, shape, center, hx, hy, hz);
    }

    public Optional<GeoMultipartHitboxMath.SupportSurface> findSupportSurface(GeoTrackedBonePose pose, Vec3 center, double hx, double hy, double hz,
                                                                               double depth, double minUpY) {
        return GeoMultipartHitboxMath.findSupportSurface(pose, shape, center, hx, hy, hz, depth, minUpY);
    }

    public Optional<GeoMultipartHitboxMath.SupportSurface> findSupportSurface(GeoTrackedBonePose pose, Vec3 center, double hx, double hy, double hz,
                                                                               double depth, double minUpY, double slopeTolerance) {
        return GeoMultipartHitboxMath.findSupportSurface(pose, shape, center, hx, hy, hz, depth, minUpY, slopeTolerance);
    }

    public Optional<Vec3> clipRay(GeoTrackedBonePose pose, Vec3 from, Vec3 to) {
        return GeoMultipartHitboxMath.clipRay(pose, shape, from, to);
    }

    public Vec3 surfaceDeltaAt(GeoTrackedBonePose previous, GeoTrackedBonePose current, Vec3 worldPoint) {
        // Only the two poses are used here; the part's boxes are not.
        return GeoMultipartHitboxMath.surfaceDeltaAt(previous, current, worldPoint);
    }

    public boolean canCollideWith(Entity entity) {
        // The owner never collides with its own parts; its callback and the rules must both allow
        // the entity.
        return entity != owner && owner.canMultipartPartCollideWith(this, entity)
                && GeoMultipartRules.allows(GeoMultipartInteractionType.COLLISION, this, entity);
    }

    public boolean canSupport(Entity entity) {
        // Support needs collision permission first, then the SUPPORT rule.
        return canCollideWith(entity) && GeoMultipartRules.allows(GeoMultipartInteractionType.SUPPORT, this, entity);
    }

    public boolean canBeHitByProjectile(Entity projectile) {
        // As with collision, the owner is excluded before its callback and the PROJECTILE rule are
        // asked.
        return projectile != owner && owner.canMultipartPartBeHitByProjectile(this, projectile)
                && GeoMultipartRules.allows(GeoMultipartInteractionType.PROJECTILE, this, projectile);
    }

    public boolean canBeTargetedBy(Entity entity) {
        return entity != owner && owner.canMultipartPartBeTargetedBy(this, entity)
                && GeoMultipartRules.allows(GeoMultipartInteractionType.TARGETING, this, entity);
    }

    @Override
    public String toString() {
        return "GeoEntityPart[" + trackedBoneName + " of " + owner.getType() + "]";
    }
}
