/*
 * Common entry point: runs the shared bootstrap, then publishes the example registrations, always
 * in that order.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.common.init.ChaosExampleRegistrations;
import dev.fentanix.chaoslib.common.init.ChaosLibBootstrap;

import net.fabricmc.api.ModInitializer;

public final class ChaosLibFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        ChaosLibBootstrap.init();
        ChaosExampleRegistrations.publish();
    }
}
