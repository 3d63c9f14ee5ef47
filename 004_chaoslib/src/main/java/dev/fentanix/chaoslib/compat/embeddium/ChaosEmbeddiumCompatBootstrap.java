/*
 * Guards the Embeddium integration so that it is registered only when the embeddium mod is loaded.
 */
package dev.fentanix.chaoslib.compat.embeddium;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class ChaosEmbeddiumCompatBootstrap {
	private ChaosEmbeddiumCompatBootstrap() {
	}

	public static void registerIfAvailable(IEventBus modEventBus) {
		// Returning before ChaosEmbeddiumCompat is referenced means that class, which imports
		// Embeddium types, is never loaded without Embeddium.
		if (!ModList.get().isLoaded("embeddium")) {
			return;
		}
		ChaosEmbeddiumCompat.register(modEventBus);
	}
}
