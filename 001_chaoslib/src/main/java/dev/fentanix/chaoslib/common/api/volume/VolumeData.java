package dev.fentanix.chaoslib.common.api.volume;

import dev.fentanix.chaoslib.common.engine.volume.VolumeSectionData;
import dev.fentanix.chaoslib.common.engine.volume.VolumeWorldStorage;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_4076;

/**
 * Typed get/set access to the volume substrate's per-block data, bound to a server level.
 *
 * <p>Every write marks the storage dirty for persistence. Reading an absent position returns the
 * key's default.</p>
 */
public final class VolumeData {

    /**
     * The handle resolves the section key and local index once, and every call reuses them.
     */
    private final class_3218 level;
    private final long sectionKey;
    private final int localIndex;

    private VolumeData(class_3218 level, long sectionKey, int localIndex) {
        this.level = level;
        this.sectionKey = sectionKey;
        this.localIndex = localIndex;
    }

    /** A handle onto the side-car data at {@code pos} in {@code level}. */
    public static VolumeData get(class_3218 level, class_2338 pos) {
        return new VolumeData(
                level,
                class_4076.method_18685(pos.method_10263(), pos.method_10264(), pos.method_10260()),
                VolumeSectionData.localIndex(pos.method_10263(), pos.method_10264(), pos.method_10260())
        );
    }

    /** Reads {@code key} at this position, or its default when absent (no write). */
    public <T> T get(DataKey<T> key) {
        // Reads use sectionIfPresent, so reading a position never allocates a section.
        VolumeSectionData section = VolumeWorldStorage.get(level).sectionIfPresent(sectionKey);
        return section == null ? key.defaultValue() : section.get(key, localIndex);
    }

    /** Stores {@code value} for {@code key} at this position and marks the storage dirty. */
    public <T> void set(DataKey<T> key, T value) {
        VolumeWorldStorage storage = VolumeWorldStorage.get(level);
        // The first write into an unpopulated section creates it.
        storage.sectionOrCreate(sectionKey).set(key, localIndex, value);
        // The storage is marked dirty after every set, even when the stored value does not change.
        storage.method_80();
    }

    /** Whether {@code key} is explicitly stored at this position. */
    public <T> boolean contains(DataKey<T> key) {
        VolumeSectionData section = VolumeWorldStorage.get(level).sectionIfPresent(sectionKey);
        return section != null && section.contains(key, localIndex);
    }

    /** Clears {@code key} at this position; it reads as its default afterward. */
    public <T> void remove(DataKey<T> key) {
        VolumeWorldStorage storage = VolumeWorldStorage.get(level);
        VolumeSectionData section = storage.sectionIfPresent(sectionKey);

        // With no section there is nothing to remove, so the storage is neither marked dirty nor
        // evicted.
        if (section != null) {
            section.remove(key, localIndex);
            storage.method_80();
            // Evicting after a removal keeps sections that have gone empty from lingering in
            // storage.
            storage.evictIfEmpty(sectionKey);
        }
    }

    /**
     * Clears every key at {@code pos} and evicts the section if it goes empty. Intended for callers
     * that observe a block-identity change at that position.
     */
    public static void onBlockIdentityChanged(class_3218 level, class_2338 pos) {
        long sectionKey = class_4076.method_18685(pos.method_10263(), pos.method_10264(), pos.method_10260());
        VolumeWorldStorage storage = VolumeWorldStorage.get(level);
        VolumeSectionData section = storage.sectionIfPresent(sectionKey);

        if (section == null) {
            return;
        }

        int localIndex = VolumeSectionData.localIndex(pos.method_10263(), pos.method_10264(), pos.method_10260());

        // The storage is marked dirty and checked for eviction only when clear reports that
        // something at this index was removed.
        if (section.clear(localIndex)) {
            storage.method_80();
            storage.evictIfEmpty(sectionKey);
        }
    }
}
