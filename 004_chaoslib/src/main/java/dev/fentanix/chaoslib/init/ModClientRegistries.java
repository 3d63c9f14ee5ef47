/*
 * Client-side setup entry: loads the client config and runs model auto-discovery right away, then
 * attaches the shader, resource and render registrars to the mod bus, and adds Embeddium
 * compatibility only when it is available.
 */
package dev.fentanix.chaoslib.init;

import dev.fentanix.chaoslib.compat.embeddium.ChaosEmbeddiumCompatBootstrap;
import dev.fentanix.chaoslib.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.model.baked.StaticGeoModelAutoDiscovery;

import net.minecraftforge.eventbus.api.IEventBus;

public final class ModClientRegistries {
    private ModClientRegistries() {
    }

    public static void register(IEventBus modEventBus) {
        ChaosLibClientConfig.load();
        StaticGeoModelAutoDiscovery.ensureDiscovered();
        ChaosShaderRegistrar.register(modEventBus);
        ChaosClientResourceRegistrar.register(modEventBus);
        ChaosClientRenderRegistrar.register(modEventBus);
        ChaosEmbeddiumCompatBootstrap.registerIfAvailable(modEventBus);
    }
}
