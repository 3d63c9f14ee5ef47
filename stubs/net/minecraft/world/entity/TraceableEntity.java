// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

/** An entity that knows who made it. */
public interface TraceableEntity {
    @Nullable
    Entity getOwner();
}
