package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side lookup of retained-block appearance overrides, rebuilt on every resource reload.
 */
@ClientOnly
public final class ChaosRetainedAppearanceRegistry {
    /**
     * Volatile, so a map swapped in by reload is seen by threads calling resolve. The map is
     * replaced whole and never mutated.
     */
    private static volatile Map<ResourceLocation, ChaosRetainedAppearance> OVERRIDES = Map.of();

    private ChaosRetainedAppearanceRegistry() {
    }

    /** Rebuilds the override table from {@code resourceManager}; call from a resource reload. */
    public static void reload(ResourceManager resourceManager) {
        OVERRIDES = ChaosRetainedAppearanceLoader.loadAll(resourceManager);
    }

    /**
     * Resolves the appearance to draw for {@code block}, honoring a resource override first and
     * falling back to the volume's own in-code appearance. Returns {@code null} when neither
     * declares one, so the caller draws nothing.
     */
    @Nullable
    public static ChaosRetainedAppearance resolve(ChaosRetainedBlock volumeBlock,
                                                  Block block, BlockState state) {
        // An override is keyed by block id only, so it applies to every state of the block. It
        // also wins even where getVolumeAppearance would return null.
        ChaosRetainedAppearance override = OVERRIDES.get(BuiltInRegistries.f_256975_.m_7981_(block));
        return override != null ? override : volumeBlock.getVolumeAppearance(state);
    }
}
