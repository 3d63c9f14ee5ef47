// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Turns to face the nearest entity of a class within range. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private Entity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    /**
     * Unlike Minecraft, which starts this goal on only a small chance per check, this stub starts
     * whenever a matching entity is in range.
     */
    @Override
    public boolean canUse() {
        lookAt = null;
        for (Entity entity : mob.level().getEntities(mob, mob.getBoundingBox().inflate(lookDistance), lookAtType::isInstance)) {
            if (lookAt == null || mob.distanceToSqr(entity) < mob.distanceToSqr(lookAt)) lookAt = entity;
        }
        return lookAt != null;
    }

    @Override
    public void tick() {
        mob.yHeadRot = (float) Math.toDegrees(Math.atan2(-(lookAt.getX() - mob.getX()), lookAt.getZ() - mob.getZ()));
    }
}
