package dev.fentanix.chaoslib.common.mixin.multipart.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Sets the client's attack cooldown after a click on a multipart part.
 */
@Mixin(Minecraft.class)
public interface MinecraftClientAccessor {
    /**
     * Writes vanilla's missTime field; the value is a tick count.
     */
    @Accessor("missTime")
    void setAttackCooldown(int ticks);
}
