package dev.fentanix.chaoslib.common.engine.volume;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

/**
 * Persistent volume storage for one dimension: a map from packed section key to that
 * section's {@link VolumeSectionData}. Empty sections are skipped on save and load
 * (see also {@link #evictIfEmpty}).
 */
public final class VolumeWorldStorage extends class_18 {

    /**
     * Name the saved data is stored and looked up under. Data saved under a different name is not
     * found by get.
     */
    private static final String ID = "chaoslib_volume_data";
    private static final String SECTIONS_TAG = "sections";

    private final Long2ObjectOpenHashMap<VolumeSectionData> sections = new Long2ObjectOpenHashMap<>();

    /**
     * The constructor supplies an empty storage when nothing is saved, and load restores a saved
     * one. The registries argument is not used.
     */
    public static VolumeWorldStorage get(class_3218 level) {
        return (VolumeWorldStorage) level.method_17983().method_17924(
                new class_18.class_8645(VolumeWorldStorage::new, (tag, registries) -> load(tag), null),
                ID);
    }

    /** The stored section, or null if none exists. */
    public VolumeSectionData sectionIfPresent(long sectionKey) {
        return sections.get(sectionKey);
    }

    /** The stored section, creating an empty one if absent. */
    public VolumeSectionData sectionOrCreate(long sectionKey) {
        // A section created here stays stored until evictIfEmpty runs, even if nothing is ever
        // written to it.
        return sections.computeIfAbsent(sectionKey, key -> new VolumeSectionData());
    }

    /** Drops the stored section when it holds nothing — keeps storage defaults-free. */
    public void evictIfEmpty(long sectionKey) {
        // Removes only sections with no backing allocated. A section whose dense arrays all hold
        // defaults is kept.
        VolumeSectionData data = sections.get(sectionKey);
        if (data != null && data.isEmpty()) {
            sections.remove(sectionKey);
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        writeInto(tag);
        return tag;
    }

    private void writeInto(class_2487 tag) {
        class_2487 sectionsTag = new class_2487();
        for (Long2ObjectMap.Entry<VolumeSectionData> entry : sections.long2ObjectEntrySet()) {
            // Empty sections are skipped, so the save holds no placeholder entries.
            if (!entry.getValue().isEmpty()) {
                sectionsTag.method_10566(Long.toString(entry.getLongKey()), entry.getValue().write());
            }
        }
        tag.method_10566(SECTIONS_TAG, sectionsTag);
    }

    private static VolumeWorldStorage load(class_2487 tag) {
        VolumeWorldStorage storage = new VolumeWorldStorage();
        if (tag.method_10573(SECTIONS_TAG, 10)) {
            class_2487 sectionsTag = tag.method_10562(SECTIONS_TAG);
            for (String key : sectionsTag.method_10541()) {
                // Section keys are saved as the decimal form of the packed long. A non-numeric
                // name throws NumberFormatException here.
                long sectionKey = Long.parseLong(key);
                VolumeSectionData data = VolumeSectionData.read(sectionsTag.method_10562(key));
                // Sections that read back empty, because every key was unknown or undecodable, are
                // not kept.
                if (!data.isEmpty()) {
                    storage.sections.put(sectionKey, data);
                }
            }
        }
        return storage;
    }
}
