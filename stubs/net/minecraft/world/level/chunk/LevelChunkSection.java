// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. A view of one 16x16x16 section of
// its level's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int originX;
    private final int originY;
    private final int originZ;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.originX = sectionX << 4;
        this.originY = sectionY << 4;
        this.originZ = sectionZ << 4;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(originX + x, originY + y, originZ + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** Whether any block of the section matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (BlockPos pos : level.blockPositions()) {
            if (pos.getX() >> 4 == originX >> 4 && pos.getY() >> 4 == originY >> 4 && pos.getZ() >> 4 == originZ >> 4
                    && predicate.test(level.getBlockState(pos))) {
                return true;
            }
        }
        return false;
    }
}
