// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. The stand-in levels have no light
// engine: every position is in full skylight with no block light.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }
}
