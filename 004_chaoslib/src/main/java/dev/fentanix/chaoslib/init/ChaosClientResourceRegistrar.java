/*
 * Hooks two client resource listeners onto the mod event bus: one registers the static geo
 * geometry loader under a fixed id, and the other adds the client resource reloader.
 */
package dev.fentanix.chaoslib.init;

import dev.fentanix.chaoslib.client.model.baked.StaticGeoGeometryLoader;
import dev.fentanix.chaoslib.client.resource.ChaosLibClientResourceReloader;

import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ChaosClientResourceRegistrar {
    /**
     * Key the geometry loader is registered under; renaming it changes the name the loader is
     * found by.
     */
    public static final String GEO_MODEL_LOADER_ID = "geo_model";

    private ChaosClientResourceRegistrar() {
    }

    /**
     * Only subscribes here; the work happens later, when the bus fires each event.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ChaosClientResourceRegistrar::onRegisterGeometryLoaders);
        modEventBus.addListener(ChaosClientResourceRegistrar::onRegisterReloadListeners);
    }

    private static void onRegisterGeometryLoaders(ModelEvent.RegisterGeometryLoaders event) {
        event.register(GEO_MODEL_LOADER_ID, StaticGeoGeometryLoader.INSTANCE);
    }

    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(ChaosLibClientResourceReloader.INSTANCE);
    }
}
