/*
 * Tells the chaos engine about client chunk loads and unloads by hooking the client chunk cache,
 * so chunk coordinates are marked dirty when a chunk arrives from the network or is dropped. Both
 * hooks only report x and z and leave the cache's own work untouched.
 */
package dev.fentanix.chaoslib.common.mixin.engine.client;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks client chunks dirty when they are loaded from packet data or dropped.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {

    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void chaoslib$registerLoadedChunk(int x, int z, FriendlyByteBuf buffer, CompoundTag heightmaps, Consumer<?> blockEntityTagOutput, CallbackInfoReturnable<LevelChunk> cir) {
        // Runs after the vanilla method returns; only a non-null returned chunk counts as a load,
        // so a null return marks nothing.
        if (cir.getReturnValue() != null) {
            ChaosEngine.markChunkDirty(x, z);
        }
    }

    /**
     * Injected at HEAD, so the position is marked before the vanilla drop runs, for every drop
     * call.
     */
    @Inject(method = "drop", at = @At("HEAD"))
    private void chaoslib$releaseDroppedChunk(ChunkPos chunkPos, CallbackInfo ci) {
        ChaosEngine.markChunkDirty(chunkPos.x, chunkPos.z);
    }
}
