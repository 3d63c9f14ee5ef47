package dev.fentanix.chaoslib.common.cache;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;

import net.minecraft.resources.ResourceLocation;

/** The client's model cache: models load on demand through the client resource manager and stay until a reload. */
public final class ChaosLibCacheRegistry {
    /**
     * The single instance is created when the class loads and is shared by every caller.
     */
    private static final ChaosLibCacheRegistry INSTANCE = new ChaosLibCacheRegistry();

    private final ModelCache modelCache = new ModelCache();

    private ChaosLibCacheRegistry() {
    }

    public static ChaosLibCacheRegistry getInstance() {
        return INSTANCE;
    }

    public ModelCache modelCache() {
        return modelCache;
    }

    /** Drops the cached models so the next lookups read the reloaded resources. */
    public void clearCaches() {
        // This only clears GeoModelLoader's cache. ModelCache keeps no state of its own, so
        // nothing else needs dropping.
        GeoModelLoader.clearCache();
    }

    /** Baked models by id, shared with {@link GeoModelLoader}'s cache. */
    public static final class ModelCache {
        private ModelCache() {
        }

        /** The model of {@code id}, loaded on first use; throws a {@link RuntimeException} if it cannot be loaded. */
        public BakedGeoModel get(ResourceLocation id) {
            // There is no map here; every call goes to GeoModelLoader, which caches, so repeated
            // ids return the shared instance.
            return GeoModelLoader.load(id);
        }
    }
}
