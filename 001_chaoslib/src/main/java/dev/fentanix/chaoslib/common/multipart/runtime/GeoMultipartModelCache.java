/*
 * Caches baked models by resource id and, for each model and tracked bone set, the names of the
 * bones that must be posed to place the tracked bones. Both maps belong to one resource manager.
 * When loadModel is called with a different manager, compared by identity, it swaps in empty maps,
 * so it must run before posedBones for the change to take effect. The fields are volatile so other
 * threads see the replaced maps.
 */
package dev.fentanix.chaoslib.common.multipart.runtime;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

final class GeoMultipartModelCache {
    private volatile class_3300 resourceManager;
    private volatile Map<class_2960, BakedGeoModel> models = new ConcurrentHashMap<>();
    private volatile Map<PosedBoneKey, Set<String>> posedBoneCache = new ConcurrentHashMap<>();

    BakedGeoModel loadModel(class_2960 id, class_3300 resourceManager) {
        if (this.resourceManager != resourceManager) {
            // A new resource manager invalidates all cached models and bone sets.
            this.resourceManager = resourceManager;
            models = new ConcurrentHashMap<>();
            posedBoneCache = new ConcurrentHashMap<>();
        }
        return models.computeIfAbsent(id, key -> GeoModelLoader.load(key, resourceManager));
    }

    /**
     * Returns the names of the tracked bones and all of their ancestors, i.e. every bone whose pose
     * affects a tracked bone. Results are cached per model resource and tracked bone set.
     */
    Set<String> posedBones(class_2960 modelResource, BakedGeoModel model, Set<String> trackedBones) {
        if (trackedBones.isEmpty()) {
            return Set.of();
        }
        // The map is read once so that the lookup and the store below use the same map, even if
        // loadModel replaces it in the meantime.
        Map<PosedBoneKey, Set<String>> cache = posedBoneCache;
        // Copying the tracked set means later changes to the caller's set cannot alter the key,
        // and the key compares by contents, so the same bones in any order hit one entry.
        PosedBoneKey key = new PosedBoneKey(modelResource, Set.copyOf(trackedBones));
        Set<String> cached = cache.get(key);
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

    /**
     * Post-order walk: a bone is added when it or any of its descendants is tracked. With
     * root→body→head and root→tail and tracked {head}, the result is {root, body, head}.
     */
    private static boolean collectPosedBones(GeoBone bone, Set<String> trackedBones, Set<String> posed) {
        boolean posesTrackedBone = trackedBones.contains(bone.getName());
        for (GeoBone child : bone.getChildBones()) {
            posesTrackedBone |= collectPosedBones(child, trackedBones, posed);
        }
        if (posesTrackedBone) {
            posed.add(bone.getName());
        }
        return posesTrackedBone;
    }

    private record PosedBoneKey(class_2960 modelResource, Set<String> trackedBones) {}
}
