/*
 * Serves as the option storage for the Embeddium screen. The constructor takes a copy of the
 * current client config, option bindings edit that copy through getData, and save pushes it back
 * through ChaosLibClientConfig.apply.
 */
package dev.fentanix.chaoslib.compat.embeddium;

import dev.fentanix.chaoslib.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.config.ChaosLibClientOptions;

import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class ChaosEmbeddiumOptionsStorage implements OptionStorage<ChaosLibClientOptions> {
    private final ChaosLibClientOptions data;

    ChaosEmbeddiumOptionsStorage() {
        this.data = ChaosLibClientConfig.get().copy();
    }

    @Override
    public ChaosLibClientOptions getData() {
        return this.data;
    }

    @Override
    public void save() {
        ChaosLibClientConfig.apply(this.data);
    }
}
