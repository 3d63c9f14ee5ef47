/*
 * Client entry point: registers the static-model loading plugin with Fabric's model loader first,
 * then runs the shared client bootstrap.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.init.ChaosLibBootstrap;
import dev.fentanix.chaoslib.platform.fabric.model.FabricStaticGeoModelPlugin;

import net.fabricmc.api.ClientModInitializer;

public final class ChaosLibFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FabricStaticGeoModelPlugin.register();
        ChaosLibBootstrap.initClient();
    }
}
