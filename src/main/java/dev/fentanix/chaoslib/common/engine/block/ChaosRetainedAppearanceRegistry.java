/*
 * Holds the client's resource-pack appearance overrides and chooses between them and a block's own
 * appearance. reload replaces the whole map at once, and resolve looks up the block's registry key
 * and falls back to volumeBlock.getVolumeAppearance(state), whose result may be null.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

@ClientOnly
public final class ChaosRetainedAppearanceRegistry {
    /**
     * Volatile and replaced as a whole, so resolve sees either the old map or the new one, never a
     * partly filled map.
     */
    private static volatile Map<ResourceLocation, ChaosRetainedAppearance> OVERRIDES = Map.of();

    private ChaosRetainedAppearanceRegistry() {
    }

    public static void reload(ResourceManager resourceManager) {
        OVERRIDES = ChaosRetainedAppearanceLoader.loadAll(resourceManager);
    }

    @Nullable
    public static ChaosRetainedAppearance resolve(ChaosRetainedBlock volumeBlock, Block block, BlockState state) {
        ChaosRetainedAppearance override = OVERRIDES.get(BuiltInRegistries.BLOCK.getKey(block));
        return override != null ? override : volumeBlock.getVolumeAppearance(state);
    }
}
