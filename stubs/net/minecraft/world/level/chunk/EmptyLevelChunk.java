// Stand-in for Minecraft 1.21.1 (Mojang names): the placeholder for a column the client has not received.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
