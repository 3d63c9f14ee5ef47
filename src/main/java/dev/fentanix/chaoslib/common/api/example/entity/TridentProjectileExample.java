/*
 * Defines a trident projectile whose shaft becomes a hittable multipart box once it has landed, so
 * later tridents of this type can stick into it. A server-side tick sets the synced PLANTED flag
 * when the projectile is in the ground, and that flag gates multipart collisions and projectile
 * hits on the shaft. There is no model; the shaft pose is built from the entity's position plus a
 * rotation made from yaw, pitch and flight roll. When a trident hits a planted one, it stops just
 * short of the hit point and marks itself planted, so chains of tridents can form.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartRegistrar;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPositionWriter;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPushBehaviour;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class TridentProjectileExample extends AbstractArrow implements GeoMultipartEntity, ChaosRetainedEntity {
    /**
     * Synced so both sides agree on whether the shaft collides; nothing in this class ever sets it
     * back to false.
     */
    private static final EntityDataAccessor<Boolean> PLANTED = SynchedEntityData.defineId(
            TridentProjectileExample.class, EntityDataSerializers.BOOLEAN);
    private static final String BONE_SHAFT = "trident_shaft";
    /**
     * Model-unit sizes divided by 16 to get blocks: the shaft is 1.9375 blocks long and 0.5 wide
     * and deep.
     */
    private static final float SHAFT_LENGTH = 31.0F / 16.0F;
    private static final float SHAFT_WIDTH = 8.0F / 16.0F;
    private static final float SHAFT_DEPTH = 8.0F / 16.0F;
    /**
     * Passed as the middle of the three offset arguments to the part.
     */
    private static final float SHAFT_CENTER_OFFSET = 0.71875F;
    private static final double EMBED_DEPTH = 0.05D;
    private static final int DEBUG_COLOR = 0xFF40E0D0;

    public TridentProjectileExample(EntityType<? extends TridentProjectileExample> type, Level level) {
        super(type, level);
        // Both constructors disallow pickup, so a landed trident cannot be collected.
        this.pickup = Pickup.DISALLOWED;
    }

    public TridentProjectileExample(Level level, LivingEntity owner, ItemStack stack) {
        super(ChaosExampleContent.tridentProjectile(), owner, level, stack, null);
        this.pickup = Pickup.DISALLOWED;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PLANTED, false);
    }

    @Override
    public void tick() {
        super.tick();
        // Server-only, and it runs once, on the first tick where inGround holds; later ticks see
        // PLANTED already true and skip the write.
        if (!level().isClientSide && inGround && !this.entityData.get(PLANTED)) {
            this.entityData.set(PLANTED, true);
        }
    }

    /**
     * Returns a fresh trident stack on each call.
     */
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.TRIDENT);
    }

    @Override
    public void registerMultipartParts(GeoMultipartPartRegistrar registrar) {
        registrar.trackPart(new GeoEntityPart<>(this, BONE_SHAFT,
                SHAFT_WIDTH, SHAFT_LENGTH, SHAFT_DEPTH, 0.0F, SHAFT_CENTER_OFFSET, 0.0F));
    }

    @Override
    public ResourceLocation getMultipartModelResource() {
        // No model: the shaft pose is written directly in writeMultipartPositions().
        return null;
    }

    @Override
    public boolean writesOwnMultipartPoses() {
        return true;
    } // The pose follows the projectile's own position and rotation.

    @Override
    public void writeMultipartPositions(GeoMultipartPositionWriter<?> writer) {
        writer.setPose(BONE_SHAFT, new GeoTrackedBonePose(position(), shaftRotation()));
    }

    private Quaternionf shaftRotation() {
        // Yaw minus 90 and pitch plus 90 about Z lay the shaft along the flight direction, and the
        // final Y rotation spins it about its own axis by the roll. With yaw 0 and pitch 0 this is
        // rotateY(-90°) and then rotateZ(90°).
        return new Quaternionf().rotateY((float) Math.toRadians(getYRot() - 90.0F))
                .rotateZ((float) Math.toRadians(getXRot() + 90.0F))
                .rotateY((float) Math.toRadians(getFlightRoll(0.0F)));
    }

    public float getFlightRoll(float partialTick) {
        // Roll is derived from the tick counters and ground state; shaftRotation passes
        // partialTick 0, so the tracked pose uses the whole-tick value.
        return TridentFlightMath.rollDegrees(tickCount, inGroundTime, inGround, partialTick);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (result.getEntity() instanceof TridentProjectileExample target && target.isPlanted()) {
            // Hit a planted trident: embed slightly back along the flight path instead of
            // running the normal entity-hit handling.
            Vec3 movement = getDeltaMovement();
            // The squared-length check avoids normalising a near-zero vector. For a movement of
            // (0, 0, 2), the unit vector (0, 0, 1) scaled by 0.05 puts the trident 0.05 blocks
            // back along -z from the hit point.
            Vec3 embedded = movement.lengthSqr() > 1.0E-12D
                    ? result.getLocation().subtract(movement.normalize().scale(EMBED_DEPTH))
                    : result.getLocation();
            setPos(embedded.x, embedded.y, embedded.z);
            setDeltaMovement(Vec3.ZERO);
            this.inGround = true;
            this.entityData.set(PLANTED, true);
            // Resetting inGroundTime restarts the ground timer that feeds the roll; the return
            // skips the vanilla entity-hit handling entirely.
            this.inGroundTime = 0;
            this.shakeTime = 7;
            return;
        }
        super.onHitEntity(result);
    }

    @Override
    public boolean hasMultipartCollisions() {
        // Collision boxes exist only after landing, which matches the hit rule below.
        return isPlanted();
    }

    public boolean isPlanted() {
        return this.entityData.get(PLANTED);
    }

    @Override
    public boolean canMultipartPartBeHitByProjectile(GeoEntityPart<?> part, Entity projectile) {
        // Only a planted trident can be hit, and never by itself.
        return isPlanted() && projectile != this;
    }

    @Override
    public boolean canMultipartPartBeTargetedBy(GeoEntityPart<?> part, Entity picker) {
        // Any entity may target the shaft, planted or not.
        return true;
    }

    @Override
    public GeoMultipartPushBehaviour getMultipartPushBehaviour(GeoEntityPart<?> part, Entity entity) {
        // The shaft never pushes entities that touch it.
        return GeoMultipartPushBehaviour.NONE;
    }

    @Override
    public int getMultipartDebugHitboxColor(String trackedBoneName) {
        return DEBUG_COLOR;
    }

    @Override
    public boolean shouldRenderRootDebugHitbox() {
        // Only the shaft box is drawn in debug mode, in the fixed debug colour.
        return false;
    }

}
