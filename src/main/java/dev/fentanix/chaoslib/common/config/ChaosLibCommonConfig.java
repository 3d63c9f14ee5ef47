package dev.fentanix.chaoslib.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.fentanix.chaoslib.common.ChaosLib;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The options both sides read, kept as JSON in {@code chaoslib-common.json} in the loader's config folder. A missing
 * file is written with the defaults; a file that cannot be read is reported and the defaults are used.
 */
public final class ChaosLibCommonConfig {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "chaoslib-common.json";
    private static ChaosLibCommonOptions options = new ChaosLibCommonOptions();

    private ChaosLibCommonConfig() {
    }

    public static void load() {
        options = read(FILE, ChaosLibCommonOptions.class, new ChaosLibCommonOptions());
    }

    public static boolean examplesEnabled() {
        return options.enableExamples;
    }

    /** Reads {@code fileName} from the config folder, writing {@code defaults} there when the file is missing. */
    static <T> T read(String fileName, Class<T> type, T defaults) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(fileName);
        // The defaults are returned whether or not writing them out succeeds, and the same
        // instance is written and returned.
        if (Files.notExists(file)) {
            try {
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(defaults, writer);
                }
            } catch (IOException exception) {
                ChaosLib.LOGGER.warn("Could not write the default config {}", file, exception);
            }
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T loaded = GSON.fromJson(reader, type);
            // Gson returns null for an empty or blank file. Throwing here routes that case into
            // the same fallback as malformed JSON.
            if (loaded == null) {
                throw new JsonParseException("empty file");
            }
            return loaded;
        } catch (IOException | RuntimeException exception) {
            ChaosLib.LOGGER.error("Could not read the config {}; using the defaults", file, exception);
            return defaults;
        }
    }
}
