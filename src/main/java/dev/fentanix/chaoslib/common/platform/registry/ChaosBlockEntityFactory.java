package dev.fentanix.chaoslib.common.platform.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Creates the block entity of a block placed at a position. */
@FunctionalInterface
public interface ChaosBlockEntityFactory<T extends BlockEntity> {
    /**
     * Returns the new block entity for the block at pos in state.
     */
    T create(BlockPos pos, BlockState state);
}
