/*
 * Starts a fresh game whose config switches the examples off. It then checks that the example
 * entity, block and item are not registered, that the example accessor throws, and that no entity
 * renderer is set up. It finally rewrites the config as unreadable JSON and checks that reloading
 * it restores the default, where examples are on.
 */
package dev.fentanix.chaoslib.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.config.ChaosLibCommonConfig;
import dev.fentanix.chaoslib.testing.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

class ModStartWithoutExamplesTest {
    @Test
    void examplesSwitchedOffInTheConfigAreNotRegisteredAndAnUnreadableConfigFallsBackToTheDefaults() throws IOException {
        // A new folder rather than a shared game, so the config exists before the mod starts.
        Path gameDir = TestGame.newGameFolder();
        Path config = Files.createDirectories(gameDir.resolve("config")).resolve("chaoslib-common.json");
        Files.writeString(config, "{\"enableExamples\": false}");
        // The config has to be written before this point, because constructing the game starts the
        // mod.
        TestGame game = new TestGame(gameDir);

        assertFalse(ChaosLibCommonConfig.examplesEnabled());
        assertNull(BuiltInRegistries.ENTITY_TYPE.get(ChaosLib.id("example_dragon")));
        assertNull(BuiltInRegistries.BLOCK.get(ChaosLib.id("example_volume_chest")));
        assertNull(BuiltInRegistries.ITEM.get(ChaosLib.id("example_trident")));
        // The accessor throws instead of returning null when the examples were not registered.
        assertThrows(IllegalStateException.class, ChaosExampleContent::dragonEntity);
        assertTrue(game.host.entityRenderers.isEmpty());

        // Truncated JSON, which cannot be parsed.
        Files.writeString(config, "{\"enableExamples\": ");
        ChaosLibCommonConfig.load();
        assertTrue(ChaosLibCommonConfig.examplesEnabled(), "an unreadable file leaves the defaults");
    }
}
