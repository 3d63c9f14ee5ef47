// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level;

/** A level as block updates see it. */
public interface LevelAccessor extends BlockGetter {
}
