package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a block's appearance: a loaded override is consulted first, and a
 * block with no override takes the appearance its class provides.
 */
@ClientOnly
public final class ChaosRetainedAppearanceRegistry {

    /**
     * reload swaps in a whole new map. Through the volatile field, readers see either the old map
     * or the new one, never a partly filled map.
     */
    private static volatile Map<class_2960, ChaosRetainedAppearance> OVERRIDES = Map.of();

    private ChaosRetainedAppearanceRegistry() {
    }

    public static void reload(class_3300 resourceManager) {
        OVERRIDES = ChaosRetainedAppearanceLoader.loadAll(resourceManager);
    }

    /**
     * Returns the override registered for the block's registry id, or else the
     * block's own appearance for the given state.
     */
    @Nullable
    public static ChaosRetainedAppearance resolve(ChaosRetainedBlock volumeBlock,
                                           class_2248 block, class_2680 state) {
        // The override is keyed by registry id only, so it replaces the appearance for every state
        // of the block.
        ChaosRetainedAppearance override = OVERRIDES.get(class_7923.field_41175.method_10221(block));
        // A null result means the block draws nothing for this state.
        return override != null ? override : volumeBlock.getVolumeAppearance(state);
    }

}
