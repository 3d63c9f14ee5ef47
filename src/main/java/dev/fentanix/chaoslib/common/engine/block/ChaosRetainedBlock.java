package dev.fentanix.chaoslib.common.engine.block;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Blocks drawn by the retained volume renderer. */
public interface ChaosRetainedBlock {
    /**
     * The block's default volume appearance, or {@code null} when the state draws nothing in-code.
     * An override under {@code volumes/} replaces this for its block
     * ({@link ChaosRetainedAppearanceRegistry}).
     */
    @Nullable
    ChaosRetainedAppearance getVolumeAppearance(BlockState state);

    /**
     * Yaw of {@link #getVolumeAppearance} around the vertical axis, in quarter turns.
     */
    default int getVolumeYawSteps(BlockState state) {
        // Quarter turns, so 1 is 90 degrees and 2 is 180. The default 0 leaves the appearance
        // unrotated.
        return 0;
    }

    /**
     * Animation cycle of the block instance.
     */
    default float getVolumeAnimationCycle(BlockState state) {
        return 0.0f;
    }

    /**
     * Vertical offset of the block instance's origin, in blocks.
     */
    default float getVolumeOffsetY(BlockState state) {
        // The default 0 keeps the instance origin at the block's own position.
        return 0;
    }
}
