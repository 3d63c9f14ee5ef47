// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent CHEST_OPEN = new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block.chest.open"));
    public static final SoundEvent CHEST_CLOSE = new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block.chest.close"));

    private SoundEvents() {
    }
}
