package dev.fentanix.chaoslib.common.engine.volume;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All block-volume data for one {@link ServerLevel}, persisted in a single {@link SavedData} file as an
 * {@code NBT[sectionKey -> VolumeSectionData]} map.
 *
 * <p><b>Threading:</b> this class holds <em>no lock</em>.
 */
public final class VolumeWorldStorage extends SavedData {

    /**
     * The name the data is stored under; changing it orphans existing saves.
     */
    private static final String ID = "chaoslib_volume_data";
    private static final String SECTIONS_TAG = "sections";

    /**
     * Keyed by packed section key, which is written as a decimal string.
     */
    private final Long2ObjectOpenHashMap<VolumeSectionData> sections = new Long2ObjectOpenHashMap<>();

    public static VolumeWorldStorage get(ServerLevel level) {
        return level.m_8895_().m_164861_(VolumeWorldStorage::load, VolumeWorldStorage::new, ID);
    }

    /** Returns the section, or {@code null} if none is stored for the key. */
    public VolumeSectionData sectionIfPresent(long sectionKey) {
        return sections.get(sectionKey);
    }

    /** Returns the section, creating an empty one if needed. */
    public VolumeSectionData sectionOrCreate(long sectionKey) {
        return sections.computeIfAbsent(sectionKey, k -> new VolumeSectionData());
    }

    /** Drops the section from the map if it holds no data, so empty sections never hit disk. */
    public void evictIfEmpty(long sectionKey) {
        // Callers should call this after removals; otherwise empty sections stay in memory, though
        // writeInto still skips them.
        VolumeSectionData data = sections.get(sectionKey);
        if (data != null && data.isEmpty()) {
            sections.remove(sectionKey);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        writeInto(tag);
        return tag;
    }

    private void writeInto(CompoundTag tag) {
        CompoundTag sectionsTag = new CompoundTag();
        for (Long2ObjectMap.Entry<VolumeSectionData> entry : sections.long2ObjectEntrySet()) {
            // Empty sections are skipped even when they were never evicted.
            if (!entry.getValue().isEmpty()) {
                sectionsTag.m_128365_(Long.toString(entry.getLongKey()), entry.getValue().write());
            }
        }
        tag.m_128365_(SECTIONS_TAG, sectionsTag);
    }

    private static VolumeWorldStorage load(CompoundTag tag) {
        VolumeWorldStorage storage = new VolumeWorldStorage();
        // 10 is the compound tag type id
        if (tag.m_128425_(SECTIONS_TAG, 10)) {
            CompoundTag sectionsTag = tag.m_128469_(SECTIONS_TAG);
            for (String key : sectionsTag.m_128431_()) {
                // A key that is not a decimal long throws here and fails the whole load.
                long sectionKey = Long.parseLong(key);
                VolumeSectionData data = VolumeSectionData.read(sectionsTag.m_128469_(key));
                // Sections that read back empty, for example because every key was unknown, are
                // not kept.
                if (!data.isEmpty()) {
                    storage.sections.put(sectionKey, data);
                }
            }
        }
        return storage;
    }
}
