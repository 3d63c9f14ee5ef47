package dev.fentanix.chaoslib.common.mixin.multipart.server;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads whether a projectile has left its owner's box, which decides whether it may hit the owner's vehicle.
 */
@Mixin(Projectile.class)
public interface ProjectileEntityAccessor {
    /**
     * Getter only; nothing here writes the flag.
     */
    @Accessor("leftOwner")
    boolean isLeftOwner();
}
