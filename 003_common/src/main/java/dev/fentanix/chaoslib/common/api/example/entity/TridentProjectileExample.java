/*
 * Defines a thrown trident that cannot be picked up, carries a planted flag synchronised to
 * clients, and gives the multipart system one shaft part. After the base arrow tick, the server
 * marks a stuck trident planted. A trident that hits a planted trident embeds itself instead of
 * taking the normal entity hit. The shaft pose is combined from position, yaw, pitch and a roll
 * from TridentFlightMath, and the planted flag decides whether the shaft collides or can be hit.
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

/**
 * Thrown trident with one tracked multipart shaft and a planted state synchronised to clients.
 *
 * The shaft pose is written by the entity itself, and the shaft only collides while the trident
 * is planted.
 */
public class TridentProjectileExample extends AbstractArrow implements GeoMultipartEntity, ChaosRetainedEntity {
    /**
     * Defaults to false in the synched-data setup below; the server writes it, and isPlanted reads
     * it on either side.
     */
    private static final EntityDataAccessor<Boolean> PLANTED = SynchedEntityData.m_135353_(TridentProjectileExample.class, EntityDataSerializers.f_135035_);
    private static final String BONE_SHAFT = "trident_shaft";
    /**
     * Part sizes in blocks, from sixteenths: the shaft is 1.9375 long and 0.5 wide and deep.
     */
    private static final float SHAFT_LENGTH = 31.0F / 16.0F;
    private static final float SHAFT_WIDTH = 8.0F / 16.0F;
    private static final float SHAFT_DEPTH = 8.0F / 16.0F;
    private static final float SHAFT_CENTER_OFFSET = 11.5F / 16.0F;
    private static final double EMBED_DEPTH = 0.05;
    private static final int DEBUG_COLOR = 0xFF40E0D0;
    public TridentProjectileExample(EntityType<? extends TridentProjectileExample> type, Level level) {
        super(type, level);
        this.f_36705_ = Pickup.DISALLOWED;
    }

    public TridentProjectileExample(Level level, LivingEntity owner, ItemStack stack) {
        super(ChaosExampleContent.tridentProjectile(), owner, level);
        this.f_36705_ = Pickup.DISALLOWED;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(PLANTED, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The write happens at most once, because isPlanted is true afterwards.
        if (!m_9236_().f_46443_ && this.f_36703_ && !isPlanted()) {
            // Once the arrow logic reports it stuck, mark it planted for clients.
            this.f_19804_.m_135381_(PLANTED, true);
        }
    }

    /** Item form of the projectile. */
    protected ItemStack m_7941_() {
        return new ItemStack(Items.f_42713_);
    }

    @Override
    public void registerMultipartParts(GeoMultipartPartRegistrar registrar) {
        registrar.trackPart(new GeoEntityPart<>(this, BONE_SHAFT, SHAFT_WIDTH, SHAFT_LENGTH, SHAFT_DEPTH, 0.0F, SHAFT_CENTER_OFFSET, 0.0F));
    }

    @Override
    public ResourceLocation getMultipartModelResource() {
        return null;
    }

    @Override
    public boolean writesOwnMultipartPoses() {
        return true;
    }

    @Override
    public void writeMultipartPositions(GeoMultipartPositionWriter<?> writer) {
        writer.setPose(BONE_SHAFT, new GeoTrackedBonePose(this.m_20182_(), shaftRotation()));
    }

    private Quaternionf shaftRotation() {
        // Rotations are applied in order: yaw offset by −90 degrees, pitch offset by +90, then
        // roll about local Y. Partial tick 0 means the pose changes only per whole tick.
        return new Quaternionf().rotateY((float) Math.toRadians(this.m_146908_() - 90.0F))
                .rotateZ((float) Math.toRadians(this.m_146909_() + 90.0F))
                .rotateY((float) Math.toRadians(getFlightRoll(0.0F)));
    }

    /** Spin of the shaft around its length, in degrees. */
    public float getFlightRoll(float partialTick) {
        // In flight the roll grows 36 degrees per tick, so 2.5 ticks gives 90 degrees. In the
        // ground the age is tickCount minus in-ground time; both rise each tick, so the spin stays
        // fixed.
        return TridentFlightMath.rollDegrees(this.f_19797_, this.f_36704_, this.f_36703_, partialTick);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Only a planted trident as target takes this path; every other hit goes to the base arrow
        // handling.
        if (result.m_82443_() instanceof TridentProjectileExample target && target.isPlanted()) {
            Vec3 movement = this.m_20184_();
            // Steps 0.05 blocks back along the unit movement, so a trident moving along +X sits at
            // hit x minus 0.05. Near-zero motion skips normalising and keeps the hit point.
            Vec3 embeddedPosition = movement.m_82556_() > 1.0E-12D
                    ? result.m_82450_().m_82546_(movement.m_82541_().m_82490_(EMBED_DEPTH))
                    : result.m_82450_();
            this.m_6034_(embeddedPosition.f_82479_, embeddedPosition.f_82480_, embeddedPosition.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            this.f_36703_ = true;
            // Set here at once instead of waiting for the tick check.
            this.f_19804_.m_135381_(PLANTED, true);
            // Reset the in-ground timer and start the arrow shake.
            this.f_36704_ = 0;
            this.f_36706_ = 7;
            return;
        }
        super.m_5790_(result);
    }

    @Override
    public boolean hasMultipartCollisions() {
        // A flying trident's shaft has no collisions.
        return isPlanted();
    }

    public boolean isPlanted() {
        return this.f_19804_.m_135370_(PLANTED);
    }

    @Override
    public boolean canMultipartPartBeHitByProjectile(GeoEntityPart<?> part, Entity projectile) {
        // Excluding itself stops the trident's own movement from striking its shaft.
        return isPlanted() && projectile != this;
    }

    @Override
    public boolean canMultipartPartBeTargetedBy(GeoEntityPart<?> part, Entity picker) {
        return true;
    }

    @Override
    public GeoMultipartPushBehaviour getMultipartPushBehaviour(GeoEntityPart<?> part, Entity entity) {
        return GeoMultipartPushBehaviour.NONE;
    }

    @Override
    public int getMultipartDebugHitboxColor(String trackedBoneName) {
        // One colour serves every bone name, as only one part is tracked.
        return DEBUG_COLOR;
    }

    @Override
    public boolean shouldRenderRootDebugHitbox() {
        return false;
    }

}
