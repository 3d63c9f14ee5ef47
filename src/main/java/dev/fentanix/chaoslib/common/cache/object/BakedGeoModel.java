package dev.fentanix.chaoslib.common.cache.object;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The mutable bone tree of one {@code .geo.json} model. One instance is shared per loaded model and callers use it as
 * an identity key, so it keeps {@link Object}'s equality.
 */
public final class BakedGeoModel {
    private final List<GeoBone> topLevelBones;
    private final Map<String, GeoBone> bonesByName = new HashMap<>();

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        // Copied, so later changes to the caller's list do not alter the top-level bones.
        this.topLevelBones = List.copyOf(topLevelBones);
        this.topLevelBones.forEach(this::index);
    }

    private void index(GeoBone bone) {
        // If a name appears twice, the bone indexed last wins in this depth-first walk. getBone
        // and resetPose only reach bones in this map.
        bonesByName.put(bone.getName(), bone);
        // This reads each bone's live child list, so all child bones must already exist when the
        // model is built.
        bone.getChildBones().forEach(this::index);
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bonesByName.get(name));
    }

    /** Puts every bone back into its bind pose. */
    public void resetPose() {
        bonesByName.values().forEach(GeoBone::resetPose);
    }
}
