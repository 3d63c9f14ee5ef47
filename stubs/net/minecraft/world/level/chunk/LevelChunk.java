// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. A view of one column of its level's
// blocks; ChaosLib's mixins are applied as they would be: a block entity set in a chunk is marked for the engine, and
// a server cell whose block changes loses its per-cell data.
package net.minecraft.world.level.chunk;

import dev.fentanix.chaoslib.common.api.volume.VolumeData;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelChunk {
    protected final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Whether this is the placeholder the client hands out for a column it has not received. */
    public boolean isEmpty() {
        return false;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - level.getMinSection();
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getMaxSection() - level.getMinSection()];
        for (int index = 0; index < sections.length; index++) {
            sections[index] = new LevelChunkSection(level, pos.x, level.getMinSection() + index, pos.z);
        }
        return sections;
    }

    /**
     * Sets a block in this column without block updates; returns the previous state, or null if unchanged. ChaosLib's
     * mixin then clears the per-cell data of a server cell whose block changed to another block.
     */
    @Nullable
    public BlockState setBlockState(BlockPos blockPos, BlockState state, boolean moving) {
        BlockState previous = level.placeBlock(blockPos, state);
        if (previous != null && !previous.is(state.getBlock()) && level instanceof ServerLevel serverLevel) {
            VolumeData.onBlockIdentityChanged(serverLevel, blockPos);
        }
        return previous;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        level.putBlockEntity(blockEntity);
        ChaosRetainedBlockEntityManager.markDirty(blockEntity);
    }

    /** Writes the column's blocks as the game's chunk packet carries them: each non-air block and its state id. */
    public void write(FriendlyByteBuf buf) {
        List<BlockPos> positions = new ArrayList<>();
        for (BlockPos blockPos : level.blockPositions()) {
            if (pos.contains(blockPos)) positions.add(blockPos);
        }
        buf.writeVarInt(positions.size());
        for (BlockPos blockPos : positions) {
            buf.writeLong(blockPos.asLong());
            buf.writeVarInt(Block.getId(level.getBlockState(blockPos)));
        }
    }

    /** Replaces the column's blocks with those {@link #write} wrote. */
    public void replaceWithPacketData(FriendlyByteBuf buf) {
        for (BlockPos blockPos : List.copyOf(level.blockPositions())) {
            if (pos.contains(blockPos)) level.placeBlock(blockPos, Blocks.AIR.defaultBlockState());
        }
        for (int count = buf.readVarInt(); count > 0; count--) {
            level.placeBlock(BlockPos.of(buf.readLong()), Block.stateById(buf.readVarInt()));
        }
    }
}
