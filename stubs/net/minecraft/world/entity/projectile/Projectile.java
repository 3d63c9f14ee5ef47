// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's accessor mixin is applied
// as it would be: the class implements ProjectileEntityAccessor.
package net.minecraft.world.entity.projectile;

import dev.fentanix.chaoslib.common.mixin.multipart.server.ProjectileEntityAccessor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Something shot or thrown; it remembers its owner and ignores it until it has left the owner's box. */
public abstract class Projectile extends Entity implements TraceableEntity, ProjectileEntityAccessor {
    @Nullable
    private Entity owner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Nullable
    @Override
    public Entity getOwner() {
        return owner;
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    @Override
    public boolean isLeftOwner() {
        return leftOwner;
    }

    @Override
    public void tick() {
        if (!leftOwner) leftOwner = owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox().expandTowards(getDeltaMovement()));
        super.tick();
    }

    /** Launches along {@code (x, y, z)} at {@code velocity} blocks per tick, facing the way it flies. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 movement = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(movement);
        setYRot((float) Math.toDegrees(Math.atan2(movement.x, movement.z)));
        setXRot((float) Math.toDegrees(Math.atan2(movement.y, movement.horizontalDistance())));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** Shoots the way {@code shooter} looks, adding its motion. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double x = -Math.sin(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        double y = -Math.sin(Math.toRadians(xRot + roll));
        double z = Math.cos(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        shoot(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(shooterMotion.x, shooter.onGround() ? 0.0 : shooterMotion.y, shooterMotion.z));
    }

    /** Whether the projectile may hit {@code target}. */
    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target);
    }
}
