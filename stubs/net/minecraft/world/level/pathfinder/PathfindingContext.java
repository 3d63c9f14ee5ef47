// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.level.Level;

/** The level a path is searched in. */
public record PathfindingContext(Level level) {
}
