// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.animal.horse;

/** The white markings on a horse's coat. */
public enum Markings {
    NONE
}
