/*
 * Holds every VolumeSectionData of one dimension in a map keyed by a long section key, saved as a
 * single SavedData entry under ID. get loads the store from the level's data storage or creates an
 * empty one. Callers then fetch sections with sectionIfPresent for reads or sectionOrCreate for
 * writes, and can call evictIfEmpty to drop a section that holds no data. Save writes each
 * non-empty section under its key as a decimal string, and load parses these back, again skipping
 * empty sections.
 */
package dev.fentanix.chaoslib.common.engine.volume;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The per-dimension store of {@link VolumeSectionData}, persisted as a single {@link SavedData} file keyed by section.
 * Empty sections are not written.
 */
public final class VolumeWorldStorage extends SavedData {
    private static final String ID = "chaoslib_volume_data";
    private static final String SECTIONS_TAG = "sections";

    private final Long2ObjectOpenHashMap<VolumeSectionData> sections = new Long2ObjectOpenHashMap<>();

    public static VolumeWorldStorage get(ServerLevel level) {
        // The factory builds an empty store when nothing is saved and otherwise passes the stored
        // tag to load, ignoring the registries; the null argument supplies no data-fixer type.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(VolumeWorldStorage::new, (tag, registries) -> load(tag), null),
                ID
        );
    }

    /**
     * Returns null for a section that was never created, so read paths do not allocate.
     */
    public VolumeSectionData sectionIfPresent(long sectionKey) {
        return this.sections.get(sectionKey);
    }

    public VolumeSectionData sectionOrCreate(long sectionKey) {
        return this.sections.computeIfAbsent(sectionKey, key -> new VolumeSectionData());
    }

    public void evictIfEmpty(long sectionKey) {
        VolumeSectionData data = this.sections.get(sectionKey);
        if (data != null && data.isEmpty()) {
            this.sections.remove(sectionKey);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        writeInto(tag);
        return tag;
    }

    private void writeInto(CompoundTag tag) {
        CompoundTag sectionsTag = new CompoundTag();
        for (Long2ObjectMap.Entry<VolumeSectionData> entry : this.sections.long2ObjectEntrySet()) {
            if (entry.getValue().isEmpty()) continue;
            sectionsTag.put(Long.toString(entry.getLongKey()), entry.getValue().write());
        }
        tag.put(SECTIONS_TAG, sectionsTag);
    }

    private static VolumeWorldStorage load(CompoundTag tag) {
        VolumeWorldStorage storage = new VolumeWorldStorage();
        if (tag.contains(SECTIONS_TAG, Tag.TAG_COMPOUND)) {
            CompoundTag sectionsTag = tag.getCompound(SECTIONS_TAG);
            for (String key : sectionsTag.getAllKeys()) {
                // Keys are the decimal strings from writeInto, so -5 round-trips as "-5"; a
                // non-numeric key makes parseLong throw NumberFormatException.
                long sectionKey = Long.parseLong(key);
                VolumeSectionData data = VolumeSectionData.read(sectionsTag.getCompound(key));
                if (!data.isEmpty()) storage.sections.put(sectionKey, data);
            }
        }
        return storage;
    }
}
