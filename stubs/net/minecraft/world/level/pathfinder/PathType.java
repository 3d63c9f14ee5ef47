// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level.pathfinder;

/** What a path cell is to a mob. */
public enum PathType {
    BLOCKED,
    OPEN,
    WALKABLE
}
