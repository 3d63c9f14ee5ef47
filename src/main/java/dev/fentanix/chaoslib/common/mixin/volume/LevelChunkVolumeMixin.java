package dev.fentanix.chaoslib.common.mixin.volume;

import dev.fentanix.chaoslib.common.api.volume.VolumeData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clears the per-cell data of a server cell once its block changed to another block, after the old block's removal
 * has run (so a block can still read its data while it is removed).
 */
@Mixin(LevelChunk.class)
abstract class LevelChunkVolumeMixin {
    @Shadow
    @Final
    protected Level level;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void chaoslib$clearReplacedCell(BlockPos pos, BlockState state, boolean moving, CallbackInfoReturnable<BlockState> cir) {
        // Null when the state did not change, so nothing is cleared then.
        BlockState previous = cir.getReturnValue();
        // Compared by block, not by state: a property change on the same block keeps the cell's
        // data. Only server levels are handled.
        if (previous != null && !previous.is(state.getBlock()) && this.level instanceof ServerLevel serverLevel) {
            VolumeData.onBlockIdentityChanged(serverLevel, pos);
        }
    }
}
