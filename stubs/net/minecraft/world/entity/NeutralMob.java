// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity;

/** A mob that angers when provoked. */
public interface NeutralMob {
    int getRemainingPersistentAngerTime();
}
