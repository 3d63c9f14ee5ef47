/*
 * Feeds two moments of a block entity's life to ChaosRetainedBlockEntityManager. The first is the
 * end of loadWithComponents, after the saved data has been read, when the block entity goes to
 * markDirty. The second is the start of setRemoved, when a client-side block entity goes to
 * remove. The two hooks share no state here; only the shadowed level field is read.
 */
package dev.fentanix.chaoslib.common.mixin.engine.client;

import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityManager;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a block entity for the engine when its data changes, and drops it when a client block entity is removed.
 */
@Mixin(BlockEntity.class)
abstract class BlockEntityMixin {
    /**
     * The vanilla level field, nullable here, so the removal hook checks it for null before it
     * calls isClientSide.
     */
    @Shadow
    @Nullable
    protected Level level;

    @Inject(method = "loadWithComponents", at = @At("TAIL"))
    private void chaoslib$markChangedBlockEntity(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        ChaosRetainedBlockEntityManager.markDirty((BlockEntity) (Object) this);
    }

    @Inject(method = "setRemoved", at = @At("HEAD"))
    private void chaoslib$removeRetainedBlockEntity(CallbackInfo ci) {
        // A block entity with no level, or one in a server level, never reaches remove; only
        // client-side removals are forwarded.
        if (level != null && level.isClientSide()) {
            ChaosRetainedBlockEntityManager.remove((BlockEntity) (Object) this);
        }
    }
}
