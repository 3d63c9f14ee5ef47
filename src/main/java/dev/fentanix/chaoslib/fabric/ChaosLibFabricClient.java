/*
 * Fabric client entry point that hands all client setup to the shared bootstrap's initClient.
 */
package dev.fentanix.chaoslib.fabric;

import dev.fentanix.chaoslib.common.init.ChaosLibBootstrap;

import net.fabricmc.api.ClientModInitializer;

public final class ChaosLibFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ChaosLibBootstrap.initClient();
    }
}
