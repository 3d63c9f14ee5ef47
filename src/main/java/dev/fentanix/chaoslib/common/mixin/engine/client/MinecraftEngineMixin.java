/*
 * Calls ChaosEngine.shutdown at the very start of Minecraft.clearClientLevel, before any of the
 * vanilla teardown in that method runs, each time the client drops its level.
 */
package dev.fentanix.chaoslib.common.mixin.engine.client;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Releases the engine's GPU state when the client drops its level.
 */
@Mixin(Minecraft.class)
abstract class MinecraftEngineMixin {

    /**
     * Runs on every clearClientLevel call whatever nextScreen is.
     */
    @Inject(method = "clearClientLevel", at = @At("HEAD"))
    private void chaoslib$shutdownEngine(Screen nextScreen, CallbackInfo ci) {
        ChaosEngine.shutdown();
    }
}
