package dev.fentanix.chaoslib.common.mixin.engine.client;

import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityManager;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a block entity for the engine when it is loaded into a chunk or replaced there.
 */
@Mixin(LevelChunk.class)
abstract class LevelChunkBlockEntityMixin {

    /**
     * At TAIL the block entity is already stored in the chunk. There is no side check here, so
     * server chunks mark their block entities too.
     */
    @Inject(method = "setBlockEntity", at = @At("TAIL"))
    private void chaoslib$markLoadedBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        ChaosRetainedBlockEntityManager.markDirty(blockEntity);
    }
}
