// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Creates the damage sources of a level. */
public class DamageSources {
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource trident(Entity trident, Entity owner) {
        return new DamageSource("trident", trident, owner);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }
}
