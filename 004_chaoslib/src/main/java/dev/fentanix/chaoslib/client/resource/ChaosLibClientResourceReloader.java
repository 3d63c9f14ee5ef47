/*
 * Connects client resource reloads to ChaosLibClientReloadManager: when registered as a reload
 * listener, each reload passes the new resource manager straight to that manager.
 */
package dev.fentanix.chaoslib.client.resource;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChaosLibClientResourceReloader implements ResourceManagerReloadListener {
	public static final ChaosLibClientResourceReloader INSTANCE = new ChaosLibClientResourceReloader();

	private ChaosLibClientResourceReloader() {
	}

	@Override
	public void m_6213_(ResourceManager resourceManager) {
		// All reload work happens in ChaosLibClientReloadManager, and this class keeps no state.
		ChaosLibClientReloadManager.reload(resourceManager);
	}
}
