/*
 * Caches baked models per resource, and for each model and tracked-bone set caches the bones to
 * pose: the tracked bones plus all of their ancestors. Whenever loadModel sees a different
 * resource manager instance, both maps are replaced.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Caches baked models and their posed-bone sets; both are dropped when the resource manager changes. */
final class GeoMultipartModelCache {
    private volatile ResourceManager resourceManager;
    private volatile Map<ResourceLocation, BakedGeoModel> models = new ConcurrentHashMap<>();
    // Keyed by model resource and tracked-bone set.
    private volatile Map<PosedBoneKey, Set<String>> posedBoneCache = new ConcurrentHashMap<>();

    BakedGeoModel loadModel(ResourceLocation id, ResourceManager resourceManager) {
        if (this.resourceManager != resourceManager) {
            this.resourceManager = resourceManager;
            // The maps are swapped for new ones rather than cleared, so a caller still holding an
            // old map finishes against it undisturbed.
            models = new ConcurrentHashMap<>();
            posedBoneCache = new ConcurrentHashMap<>();
        }
        // If the loader throws, no mapping is stored and the exception reaches the caller, so the
        // next call tries again.
        return models.computeIfAbsent(id, key -> GeoModelLoader.load(key, resourceManager));
    }

    void clear() {
        models = new ConcurrentHashMap<>();
        posedBoneCache = new ConcurrentHashMap<>();
    }

    Set<String> posedBones(
            ResourceLocation modelResource,
            BakedGeoModel model,
            Set<String> trackedBones
    ) {
        if (trackedBones.isEmpty()) {
            return Set.of();
        }

        // Read once so the get and put below use the same map, even if clear replaces the field
        // between them.
        var cache = posedBoneCache;
        // Copying freezes the key, so later changes to the caller's set cannot alter a stored key.
        var key = new PosedBoneKey(modelResource, Set.copyOf(trackedBones));
        var cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        HashSet<String> posed = new HashSet<>();
        for (GeoBone bone : model.topLevelBones()) {
            collectPosedBones(bone, trackedBones, posed);
        }
        Set<String> resolved = Set.copyOf(posed);
        cache.put(key, resolved);
        return resolved;
    }

    // Adds every bone that is tracked or has a tracked descendant.
    private static boolean collectPosedBones(GeoBone bone, Set<String> trackedBones, Set<String> posed) {
        boolean posesTrackedBone = trackedBones.contains(bone.getName());
        for (GeoBone child : bone.getChildBones()) {
            // Each child is visited without short-circuiting, so every tracked branch is
            // collected; for root > body > arm with only arm tracked, the result is {arm, body,
            // root}.
            posesTrackedBone |= collectPosedBones(child, trackedBones, posed);
        }
        if (posesTrackedBone) {
            posed.add(bone.getName());
        }
        return posesTrackedBone;
    }

    private record PosedBoneKey(ResourceLocation modelResource, Set<String> trackedBones) {
    }
}
