// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's mixins are applied as they
// would be: a changed block, a ticked entity and an entity that leaves are handed to the engine.
package net.minecraft.client.multiplayer;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's copy of the level it plays in. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel() {
        super(true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A column the client has received, or the empty placeholder. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ) ? super.getChunk(chunkX, chunkZ) : new EmptyLevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        boolean changed = super.setBlock(pos, state, flags, recursionLeft);
        if (changed) ChaosEngine.markBlockChanged(pos.getX(), pos.getY(), pos.getZ());
        return changed;
    }

    @Override
    protected void tickNonPassenger(Entity entity) {
        super.tickNonPassenger(entity);
        ChaosRetainedEntityManager.tick(entity);
    }

    /** The server removed the entity: the client forgets it. */
    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        Entity entity = getEntity(entityId);
        if (entity == null) return;
        ChaosRetainedEntityManager.remove(entity);
        entity.setRemoved(reason);
        entity.onClientRemoval();
    }
}
