/*
 * Runs startup in two stages. init handles the common side: it loads the common config, registers
 * serverbound and clientbound packets, and registers the example content when enabled. initClient
 * wires client-only pieces: packet handler targets, resource-manager access for model and
 * animation loading, client config, shader and reload hooks, a debug overlay, and example
 * renderers. The examples flag is read in both stages, so the common config must already be loaded
 * by init.
 */
package dev.fentanix.chaoslib.common.init;

import dev.fentanix.chaoslib.common.api.example.IrisCustomShaderExample;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationClientHandler;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartPoseClientHandler;
import dev.fentanix.chaoslib.common.client.resource.ChaosLibClientReloadManager;
import dev.fentanix.chaoslib.common.compat.sodium.ChaosSodiumCompatBootstrap;
import dev.fentanix.chaoslib.common.compat.sodium.ChaosSodiumDebugOverlay;
import dev.fentanix.chaoslib.common.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.common.config.ChaosLibCommonConfig;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuBoneResolveDispatcher;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuRuntimePolicy;
import dev.fentanix.chaoslib.common.gpu.shader.ChaosGpuShaderManager;
import dev.fentanix.chaoslib.common.gpu.shader.ChaosGuiShaderManager;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.molang.query.render.MolangRenderQueryProvider;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionClientSync;
import dev.fentanix.chaoslib.common.network.GeoClientPacketDispatcher;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.Services;

import net.minecraft.client.Minecraft;

public final class ChaosLibBootstrap {
    private ChaosLibBootstrap() {
    }

    public static void init() {
        // The config loads first because the examplesEnabled check below depends on it.
        ChaosLibCommonConfig.load();
        ChaosNetworkRegistrations.register();
        ChaosNetworkRegistrations.registerClientbound();
        if (ChaosLibCommonConfig.examplesEnabled()) {
            ChaosExampleRegistrations.register();
        }
    }

    @ClientOnly
    public static void initClient() {
        // Binds the four client handlers in manifest, chunk, pose, animation order. This is the
        // order of the dispatcher's handleManifest, handleChunk, handlePose and handleAnimation
        // methods registered in ChaosNetworkRegistrations. It runs before activateClientReceivers
        // below.
        GeoClientPacketDispatcher.bind(
                GeoMultipartDefinitionClientSync::handleManifest,
                GeoMultipartDefinitionClientSync::handleChunk,
                GeoMultipartPoseClientHandler::handle,
                GeoAnimationClientHandler::handle);
        // Both loaders receive a supplier, so the client's resource manager is looked up on each
        // use instead of being captured now.
        GeoModelLoader.setClientResourceManager(() -> Minecraft.getInstance().getResourceManager());
        GeoAnimationLoader.setClientResourceManager(() -> Minecraft.getInstance().getResourceManager());
        GeoAnimationRuntime.setRenderQueryProviderFactory(MolangRenderQueryProvider::new);
        Services.NETWORK.activateClientReceivers();
        ChaosLibClientConfig.load();
        // Inside the shader callback, the GPU runtime policy is initialised before any shader
        // registration. The example shader is added only when examples are enabled.
        Services.CLIENT_LIFECYCLE.onRegisterShaders(registry -> {
            ChaosGpuRuntimePolicy.initialize();
            ChaosGpuShaderManager.registerShaders(registry);
            ChaosGuiShaderManager.registerShaders(registry);
            if (ChaosLibCommonConfig.examplesEnabled()) {
                IrisCustomShaderExample.registerShader(registry);
            }
            // Only RuntimeException is caught, so errors such as linkage failures still propagate.
            try {
                ChaosGpuBoneResolveDispatcher.prewarm();
            } catch (RuntimeException ignored) {
                // Prewarming is best-effort; failures are ignored.
            }
        });
        Services.CLIENT_LIFECYCLE.onClientResourceReload(ChaosLibClientReloadManager::reload);
        Services.CLIENT_LIFECYCLE.registerDebugOverlay(ChaosSodiumDebugOverlay::renderOverlay);
        // Uses the same guard as init, because registerRenderers reads suppliers that
        // ChaosExampleRegistrations.register assigns only when examples are enabled.
        if (ChaosLibCommonConfig.examplesEnabled()) {
            ChaosExampleRegistrations.registerRenderers();
        }
        ChaosClientRenderRegistrar.register();
        ChaosSodiumCompatBootstrap.registerIfAvailable();
    }
}
