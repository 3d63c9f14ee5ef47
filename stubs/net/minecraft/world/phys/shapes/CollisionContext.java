// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.phys.shapes;

/** Who asks for a block's shape. */
public interface CollisionContext {
}
