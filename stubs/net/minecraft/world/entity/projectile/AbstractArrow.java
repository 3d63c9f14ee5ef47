// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. An arrow flies by its motion under
// gravity and drag, facing the way it flies; it sticks in the first block it enters and hurts the first entity it
// hits. ChaosLib's mixin is applied as it would be: findHitEntity also considers multipart parts.
package net.minecraft.world.entity.projectile;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartProjectileHooks;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** An arrow-like projectile. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected boolean inGround;
    protected int inGroundTime;
    private double baseDamage = 2.0;
    private boolean critArrow;
    @Nullable
    private IntOpenHashSet piercingIgnoreEntityIds;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** An arrow shot by {@code owner}, starting just below its eyes. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyePosition().y - 0.1, owner.getZ());
    }

    protected abstract ItemStack getDefaultPickupItem();

    public boolean isCritArrow() {
        return critArrow;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    @Override
    public void tick() {
        super.tick();
        if (shakeTime > 0) shakeTime--;
        if (inGround) {
            inGroundTime++;
            return;
        }
        if (!isControlledByLocalInstance()) return;
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        Vec3 blockHit = clipBlocks(from, to);
        if (blockHit != null) to = blockHit;
        EntityHitResult entityHit = findHitEntity(from, to);
        if (entityHit != null) {
            onHitEntity(entityHit);
        } else if (blockHit != null) {
            onHitBlock(blockHit);
        }
        if (isRemoved() || inGround) return;
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        setDeltaMovement(motion.scale(0.99).subtract(0.0, isNoGravity() ? 0.0 : 0.05, 0.0));
    }

    @Nullable
    private Vec3 clipBlocks(Vec3 from, Vec3 to) {
        Vec3 nearest = null;
        for (VoxelShape shape : level().getBlockCollisions(this, new AABB(from, to).inflate(1.0))) {
            for (AABB cube : shape.toAabbs()) {
                Optional<Vec3> clip = cube.clip(from, to);
                if (clip.isPresent() && (nearest == null || from.distanceToSqr(clip.get()) < from.distanceToSqr(nearest))) nearest = clip.get();
            }
        }
        return nearest;
    }

    /** The entity the arrow hits moving from {@code from} to {@code to}, multipart parts included (ChaosLib's mixin). */
    @Nullable
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        EntityHitResult vanilla = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
        return GeoMultipartProjectileHooks.mergeArrowHitResult(this, from, to, vanilla, piercingIgnoreEntityIds);
    }

    /** Hurts the entity; a hit that deals damage ends the arrow, otherwise it bounces back. */
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        Entity owner = getOwner();
        if (target.hurt(level().damageSources().trident(this, owner == null ? this : owner), damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    /** Sticks where it entered the block. */
    protected void onHitBlock(Vec3 location) {
        Vec3 motion = getDeltaMovement();
        Vec3 back = motion.lengthSqr() > 1.0E-12 ? motion.normalize().scale(0.05) : Vec3.ZERO;
        setPos(location.x - back.x, location.y - back.y, location.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        inGroundTime = 0;
        shakeTime = 7;
        setCritArrow(false);
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
