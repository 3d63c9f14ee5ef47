/*
 * Runs each client cache's clear or invalidate step on a resource reload, so later lookups read
 * from the new packs; only the retained appearance registry is handed the resource manager.
 */
package dev.fentanix.chaoslib.common.client.resource;

import dev.fentanix.chaoslib.common.api.renderer.item.ChaosRetainedItemRenderer;
import dev.fentanix.chaoslib.common.cache.ChaosLibCacheRegistry;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.compat.iris.ChaosShaderPackPrograms;
import dev.fentanix.chaoslib.common.engine.ChaosEngine;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearanceRegistry;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartClientAnimationRuntime;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.server.packs.resources.ResourceManager;

/** Drops everything read from the client's resources when they are reloaded, so it is read again from the new packs. */
@ClientOnly
public final class ChaosLibClientReloadManager {
    private ChaosLibClientReloadManager() {
    }

    /**
     * The resource manager is used only by the appearance registry; every other step takes no
     * argument.
     */
    public static void reload(ResourceManager resourceManager) {
        ChaosLibCacheRegistry.getInstance().clearCaches();
        GeoAnimationLoader.clearCache();
        GeoMultipartClientAnimationRuntime.clearCache();
        // This step reloads from the given resource manager, where the lines around it only clear
        // or invalidate.
        ChaosRetainedAppearanceRegistry.reload(resourceManager);
        ChaosRetainedItemRenderer.clearCaches();
        ChaosShaderPackPrograms.invalidateAll();
        ChaosEngine.invalidateAll();
    }
}
