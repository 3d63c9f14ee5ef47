/*
 * Maps the client lifecycle service onto Fabric events. Shader registration, client resource
 * reloads and HUD rendering each register a Fabric listener that forwards to the given callback.
 * Each call adds another listener, and none is ever removed.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.platform.render.ChaosShaderRegistry;
import dev.fentanix.chaoslib.common.platform.services.ClientLifecycleHelper;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.DeltaTracker;

public final class FabricClientLifecycleHelper implements ClientLifecycleHelper {

    @Override
    public void onRegisterShaders(Consumer<ChaosShaderRegistry> callback) {
        // Each time the event fires, the callback receives a new registry lambda bound to that
        // event's context. Every register call on it goes straight to context.register.
        CoreShaderRegistrationCallback.EVENT.register(context -> callback.accept((id, format, onLoaded) -> {
            try {
                context.register(id, format, onLoaded::accept);
            } catch (IOException exception) {
                throw new IllegalStateException("Failed to register ChaosLib shader " + id, exception);
            }
        }));
    }

    @Override
    public void onClientResourceReload(Consumer<ResourceManager> callback) {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public ResourceLocation getFabricId() {
                // Fabric identifies this reload listener by the id ChaosLib.id builds from
                // client_reload.
                return ChaosLib.id("client_reload");
            }

            @Override
            public void onResourceManagerReload(ResourceManager resourceManager) {
                callback.accept(resourceManager);
            }
        });
    }

    @Override
    public void registerDebugOverlay(BiConsumer<GuiGraphics, DeltaTracker> renderer) {
        // The delta tracker passed by the event is ignored; the renderer always receives the
        // client's own timer instead.
        HudRenderCallback.EVENT.register((graphics, deltaTracker) -> renderer.accept(graphics, Minecraft.getInstance().getTimer()));
    }
}
