// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player, on either side. */
public abstract class Player extends LivingEntity {
    public int experienceLevel;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public boolean isSpectator() {
        return false;
    }
}
