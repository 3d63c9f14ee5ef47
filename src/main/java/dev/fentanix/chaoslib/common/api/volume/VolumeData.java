package dev.fentanix.chaoslib.common.api.volume;

import dev.fentanix.chaoslib.common.engine.volume.VolumeSectionData;
import dev.fentanix.chaoslib.common.engine.volume.VolumeWorldStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Per-position facade over the {@link DataKey} values stored for one cell. Each call looks up the
 * cell's section in the level's {@link VolumeWorldStorage}; reads of a cell without a stored section
 * return the key's declared default.
 */
public final class VolumeData {
  private final ServerLevel level;
  private final long sectionKey;
  private final int localIndex;

  private VolumeData(ServerLevel level, long sectionKey, int localIndex) {
    this.level = level;
    this.sectionKey = sectionKey;
    this.localIndex = localIndex;
  }

  /** Facade over the cell at {@code pos} in {@code level}. */
  public static VolumeData get(ServerLevel level, BlockPos pos) {
    // The section key and local index are computed once here; every call below still looks the
    // storage up again from the level.
    return new VolumeData(
        level,
        SectionPos.asLong(pos),
        VolumeSectionData.localIndex(pos.getX(), pos.getY(), pos.getZ()));
  }

  /** The stored value for {@code key}, or {@code key}'s declared default if the cell has no section. */
  public <T> T get(DataKey<T> key) {
    // Reads never create a section, so reading an empty cell leaves the storage unchanged.
    VolumeSectionData section = VolumeWorldStorage.get(level).sectionIfPresent(sectionKey);
    return section == null ? key.defaultValue() : section.get(key, localIndex);
  }

  /** Stores {@code value} for {@code key}, creating the section if needed. */
  public <T> void set(DataKey<T> key, T value) {
    VolumeWorldStorage storage = VolumeWorldStorage.get(level);
    // The storage is marked dirty on every set, even when the value did not change.
    storage.sectionOrCreate(sectionKey).set(key, localIndex, value);
    storage.setDirty();
  }

  /** Whether {@code key} has an explicitly stored value for this cell (as opposed to its default). */
  public <T> boolean contains(DataKey<T> key) {
    VolumeSectionData section = VolumeWorldStorage.get(level).sectionIfPresent(sectionKey);
    return section != null && section.contains(key, localIndex);
  }

  /** Removes {@code key}'s stored value for this cell, evicting the section if it went empty. */
  public <T> void remove(DataKey<T> key) {
    VolumeWorldStorage storage = VolumeWorldStorage.get(level);
    VolumeSectionData section = storage.sectionIfPresent(sectionKey);
    if (section != null) {
      // The order matters: the value is removed first, so evictIfEmpty can see that the section is
      // now empty and drop it.
      section.remove(key, localIndex);
      storage.setDirty();
      storage.evictIfEmpty(sectionKey);
    }
  }

  /**
   * Resets a cell whose block identity changed: clears all data stored for the cell at {@code pos}
   * and, if anything was cleared, marks the storage dirty and evicts the section if it went empty.
   */
  public static void onBlockIdentityChanged(ServerLevel level, BlockPos pos) {
    long sectionKey = SectionPos.asLong(pos);
    VolumeWorldStorage storage = VolumeWorldStorage.get(level);
    VolumeSectionData section = storage.sectionIfPresent(sectionKey);
    // With no section there is nothing stored for the cell, so the storage is neither touched nor
    // marked dirty.
    if (section == null) {
      return;
    }
    int localIndex = VolumeSectionData.localIndex(pos.getX(), pos.getY(), pos.getZ());
    // The storage is marked dirty and evicted only when clear reports that the cell held data.
    if (section.clear(localIndex)) {
      storage.setDirty();
      storage.evictIfEmpty(sectionKey);
    }
  }
}
