/*
 * Forwards successful client block changes to the chaos engine by checking the result of the
 * client level's block setter.
 */
package dev.fentanix.chaoslib.common.mixin.engine.client;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks a block as changed only when a client block update succeeds.
 */
@Mixin(ClientLevel.class)
abstract class ClientLevelBlockUpdateMixin {

    @Inject(method = "setBlock", at = @At("RETURN"))
    private void chaoslib$markChangedSection(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // Boolean.TRUE.equals skips both a false result, where the block was not changed, and a
        // null result, so only confirmed updates mark the position.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            ChaosEngine.markBlockChanged(pos.getX(), pos.getY(), pos.getZ());
        }
    }
}
