// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The {@link SavedData} of one dimension, each in {@code <id>.dat} of the data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The loaded instance, else the one read from its file, else a fresh one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        T data = (T) cache.get(id);
        if (data == null) {
            Path file = dataFolder.resolve(id + ".dat");
            if (Files.exists(file)) {
                try {
                    data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), registries);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(id, data);
        }
        return data;
    }

    /** Writes every dirty instance to its file. */
    public void save() {
        try {
            Files.createDirectories(dataFolder);
            for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
                if (!entry.getValue().isDirty()) continue;
                CompoundTag root = new CompoundTag();
                root.put("data", entry.getValue().save(new CompoundTag(), registries));
                NbtIo.writeCompressed(root, dataFolder.resolve(entry.getKey() + ".dat"));
                entry.getValue().setDirty(false);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
