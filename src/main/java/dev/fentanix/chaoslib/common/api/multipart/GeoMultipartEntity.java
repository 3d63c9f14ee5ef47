package dev.fentanix.chaoslib.common.api.multipart;

import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartManagerStore;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartPartManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An entity made of oriented parts posed from bones. Implementers register their parts; every other member has a
 * default. Poses come from the entity's own code ({@link #writesOwnMultipartPoses()}, source SERVER), from its model
 * and animation evaluated on the server (SERVER_ANIMATION), or from a provider set on its part manager.
 * Must be implemented by an {@link Entity}.
 */
public interface GeoMultipartEntity {
    /** Adds the parts: {@code registrar.track(bone)} for a part sized from the model, or {@code trackPart}. */
    void registerMultipartParts(GeoMultipartPartRegistrar registrar);

    // Rig

    default GeoMultipartPartManager<?> getMultipartPartManager() {
        // Every default below goes through the manager that the store holds for this entity.
        return GeoMultipartManagerStore.getOrCreate(this);
    }

    default List<? extends GeoEntityPart<?>> getMultipartParts() {
        return getMultipartPartManager().getParts();
    }

    default GeoMultipartPoseSource getMultipartPoseSource() {
        GeoMultipartPartManager<?> manager = getMultipartPartManager();
        // Precedence: a pose provider wins; animation needs both resources and no own poses. A
        // model without an animation falls back to SERVER.
        if (manager.getPoseProvider() != null) return GeoMultipartPoseSource.EXTERNAL_SERVER;
        if (!writesOwnMultipartPoses() && getMultipartModelResource() != null && getMultipartAnimationResource() != null) {
            return GeoMultipartPoseSource.SERVER_ANIMATION;
        }
        return GeoMultipartPoseSource.SERVER;
    }

    default Set<String> getTrackedBones() {
        return getMultipartPartManager().getTrackedBones();
    }

    /** The {@code .geo.json} the parts are posed from, or null when the entity poses them itself. */
    @Nullable
    default ResourceLocation getMultipartModelResource() {
        return null;
    }

    @Nullable
    default ResourceLocation getMultipartAnimationResource() {
        return null;
    }

    default float getMultipartRootPitchDegrees() {
        return 0.0F;
    }

    /** The root box and every part's box. */
    default AABB getMultipartBroadPhaseBoundingBox() {
        return getMultipartPartManager().getBroadPhaseBoundingBox();
    }

    // Tick

    default void onMultipartTickStart() {
        getMultipartPartManager().tickStart();
    }

    default void onMultipartTickEnd() {
        getMultipartPartManager().tickEnd();
    }

    default void resetMultipartPreviousPartPositions() {
        getMultipartPartManager().resetPreviousPoses();
    }

    default void assignMultipartPartIds(int entityId) {
        getMultipartPartManager().assignPartIds(entityId);
    }

    /** Poses the parts itself through {@link #writeMultipartPositions} instead of from an animation. */
    default boolean writesOwnMultipartPoses() {
        return false;
    }

    default void writeMultipartPositions(GeoMultipartPositionWriter<?> writer) {
    }

    // Physics

    default boolean hasMultipartCollisions() {
        return true;
    }

    default boolean hasMultipartSlopeSliding() {
        return false;
    }

    /** In degrees from horizontal. */
    default double getMultipartMaxStandableSlope() {
        return 45.0;
    }

    default double getMultipartSlopeSlideAcceleration() {
        return 0.04;
    }

    default double getMultipartMaxSlopeSlideSpeed() {
        return 0.25;
    }

    default boolean hasMultipartStepUp() {
        return true;
    }

    default GeoMultipartStepHeight getMultipartStepUpHeight(GeoEntityPart<?> part, Entity entity) {
        return GeoMultipartStepHeight.vanilla();
    }

    /** Whether an entity may step up onto the part only when moving toward it. */
    default boolean restrictsMultipartStepUpDirection(GeoEntityPart<?> part, Entity entity) {
        return false;
    }

    default boolean canMultipartCarry(GeoEntityPart<?> part, Entity entity) {
        return true;
    }

    /** Ticks a rider stays carried after losing contact. */
    default int getMultipartCarryGraceTicks() {
        return 2;
    }

    default double getMultipartMaxPushOutPerTick(Entity entity) {
        return 0.5;
    }

    default GeoMultipartPushBehaviour getMultipartPushBehaviour(GeoEntityPart<?> part, Entity entity) {
        return GeoMultipartPushBehaviour.PUSH_OUT;
    }

    default boolean freesStuckMultipartEntities(Entity entity) {
        return true;
    }

    default double getMultipartPushImpulse(Entity entity) {
        return 0.05;
    }

    default boolean canMultipartRootPushEntities(Entity entity) {
        return true;
    }

    default boolean blocksMultipartNavigation(GeoEntityPart<?> part) {
        return true;
    }

    // Interaction

    default boolean canMultipartPartCollideWith(GeoEntityPart<?> part, Entity entity) {
        return true;
    }

    /** Damages the entity through one of its parts; the default passes the damage on unchanged. */
    default boolean damageMultipartPart(GeoEntityPart<?> part, DamageSource source, float amount) {
        // Casts to Entity, so an implementer that is not an entity fails here with
        // ClassCastException.
        return ((Entity) this).hurt(source, amount);
    }

    default boolean canMultipartPartBeHitByProjectile(GeoEntityPart<?> part, Entity projectile) {
        return true;
    }

    default boolean canMultipartPartBeTargetedBy(GeoEntityPart<?> part, Entity entity) {
        return true;
    }

    /** A use of one part; empty lets the entity's own interaction run. */
    default Optional<InteractionResult> interactWithMultipartPart(GeoEntityPart<?> part, Player player, InteractionHand hand, Vec3 hitPos) {
        return Optional.empty();
    }

    // Sync

    /** The players whose clients track this entity: the level's players within its type's tracking range. */
    default List<ServerPlayer> getMultipartTrackingPlayers(ServerLevel level) {
        Entity self = (Entity) this;
        // The tracking range is in chunks; times 16 gives blocks, e.g. 10 chunks is 160 blocks,
        // compared squared as 25600.
        double range = self.getType().clientTrackingRange() * 16.0;
        // A player implementing this is left out of its own list.
        return level.getPlayers(player -> player != self && player.distanceToSqr(self) <= range * range);
    }

    default double getMultipartSyncPositionThreshold() {
        return 0.01;
    }

    /**
     * Between unit quaternions a dot of 0.9999 is about 1.6 degrees of rotation.
     */
    default float getMultipartSyncRotationThresholdDot() {
        return 0.9999F;
    }

    default int getMultipartSyncIntervalTicks() {
        return 1;
    }

    default int getMultipartReducedSyncIntervalTicks() {
        return 4;
    }

    default double getMultipartReducedUpdateDistanceSquared() {
        // Returned squared: 48 blocks is 2304.
        return 48.0 * 48.0;
    }

    default int getMultipartForcedSyncIntervalTicks() {
        // 100 ticks is 5 seconds at 20 ticks per second.
        return 100;
    }

    // Client

    default double getMultipartForcedRenderDistance() {
        return 128.0;
    }

    default boolean shouldRenderRootDebugHitbox() {
        return true;
    }

    default int getMultipartDebugHitboxColor(String trackedBoneName) {
        // Opaque white in ARGB for every bone.
        return 0xFFFFFFFF;
    }
}
