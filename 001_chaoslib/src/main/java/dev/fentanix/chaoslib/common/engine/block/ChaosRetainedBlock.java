package dev.fentanix.chaoslib.common.engine.block;

import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/**
 * What the retained renderer needs from a block.
 */
public interface ChaosRetainedBlock {

    /**
     * The block's appearance for the given state, or null if it draws nothing.
     */
    @Nullable
    ChaosRetainedAppearance getVolumeAppearance(class_2680 state);

    /**
     * Rotation steps about Y applied to the part.
     */
    default int getVolumeYawSteps(class_2680 state) {
        return 0;
    }

    default float getVolumeAnimationCycle(class_2680 state) {
        return 0.0f;
    }

    /**
     * Vertical offset of the part within the block.
     */
    default float getVolumeOffsetY(class_2680 state) {
        return 0.0f;
    }

}
