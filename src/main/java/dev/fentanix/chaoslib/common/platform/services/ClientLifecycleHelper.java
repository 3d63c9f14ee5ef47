package dev.fentanix.chaoslib.common.platform.services;

import dev.fentanix.chaoslib.common.platform.render.ChaosShaderRegistry;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ResourceManager;

/** Client start-up hooks of the loader: core shaders, resource reloads and the HUD. */
public interface ClientLifecycleHelper {
    void onRegisterShaders(Consumer<ChaosShaderRegistry> callback);

    /**
     * The callback may run once for every client resource reload.
     */
    void onClientResourceReload(Consumer<ResourceManager> callback);

    void registerDebugOverlay(BiConsumer<GuiGraphics, DeltaTracker> renderer);
}
