// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's mixin is applied as it
// would be: a client block entity whose data is read is marked for the engine, and one that is removed leaves it.
package net.minecraft.world.level.block.entity;

import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Extra state kept for a block at one position. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    @Nullable
    protected Level level;
    protected boolean remove;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Reads the block entity's data, as sent by the server or read from a save. */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        ChaosRetainedBlockEntityManager.markDirty(this);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        if (level != null && level.isClientSide()) ChaosRetainedBlockEntityManager.remove(this);
        remove = true;
    }
}
