/*
 * Starts one shared game through the mod's entrypoints and checks two paths end to end. In the
 * first, a dragon spawned on the server reaches the client and gets drawn, and the debug overlay
 * lines appear only once the config flag is set. In the second, a resource reload makes model
 * files be read again, both for direct loads through GeoModelLoader and for a client-side
 * multipart mob's part poses. Both tests share the game's server, client and config state.
 */
package dev.fentanix.chaoslib.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.MultipartMobExample;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.testing.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The mod started through its entrypoints, as the host example starts it. */
class ModStartTest {
    /**
     * Static, so both tests run in the same session and see what the other leaves behind, such as
     * spawned entities or config flags.
     */
    private static final TestGame GAME = new TestGame();

    @Test
    void aDragonSpawnedOnTheServerIsDrawnOnTheClientAndTheOverlayShowsItWhenSwitchedOn() {
        // Created in the server level, so spawn adds it there; the client only gets it through the
        // host's ticks.
        DragonMobExample dragon = GAME.spawn(ChaosExampleContent.dragonEntity().create(GAME.level), 0.5, 0.0, 6.0);
        // Without AI the dragon stays where it was placed while the game ticks.
        dragon.setNoAi(true);
        // The checks below expect three ticks to be enough for the entity to reach the client and
        // be drawn.
        for (int tick = 0; tick < 3; tick++) {
            GAME.host.tick();
        }
        // Looked up by the server entity's id, which the client copy is expected to share.
        assertTrue(GAME.clientLevel.getEntity(dragon.getId()) instanceof DragonMobExample, "the client tracks the dragon");
        // A lower bound rather than an exact count, with the actual count in the message for
        // diagnosis.
        assertTrue(GAME.renderer.gl.coveredPixels() > 500, "the engine drew it: " + GAME.renderer.gl.coveredPixels());
        // An empty list means no overlay text was drawn at all.
        assertEquals(List.of(), GAME.renderer.gui.drawnText, "the overlay is off by default");

        ChaosLibClientConfig.get().showDebugOverlay = true;
        GAME.host.frame();
        // List equality checks the lines, their order and their count: one entity instance (the
        // dragon) with one model, and no blocks.
        assertEquals(List.of("ChaosEngine: retained", "Entities: 1 instances, 1 models", "Blocks: 0 instances, 0 models", "Block sections: 0",
                "Bone poses: GPU"), GAME.renderer.gui.drawnText);
        // Switched back off because the other test shares this config.
        ChaosLibClientConfig.get().showDebugOverlay = false;
    }

    @Test
    void aResourceReloadReadsAChangedModelAgain() throws IOException {
        ResourceLocation id = ChaosLib.id("geo/reload_probe.geo.json");
        // Written under target/test-classes so the loader finds it as the asset named by id.
        Path file = Path.of("target", "test-classes", "assets", "chaoslib", "geo", "reload_probe.geo.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, model("before"));
        assertEquals("before", rootOf(id));
        Files.writeString(file, model("after"));
        // The file changed but the load still returns the old model, so models are read only once
        // until a reload.
        assertEquals("before", rootOf(id), "models are cached");
        GAME.host.reloadResources();
        assertEquals("after", rootOf(id));

        ResourceLocation mobModel = ChaosLib.id("geo/reload_probe_mob.geo.json");
        Path mobFile = file.resolveSibling("reload_probe_mob.geo.json");
        // A copy of the shipped multipart model under a new name, so editing it leaves the example
        // model untouched.
        String shipped = Files.readString(Path.of("target", "classes", "assets", "chaoslib", "geo", "example_multipart_entity.geo.json"));
        Files.writeString(mobFile, shipped);
        // Created in the client level, so spawn adds it there, and the override points it at the
        // probe copy.
        MultipartMobExample mob = GAME.spawn(new MultipartMobExample(ChaosExampleContent.multipartEntity(), GAME.clientLevel) {
            @Override
            public ResourceLocation getMultipartModelResource() {
                return mobModel;
            }
        }, 30.5, 0.0, 30.5);
        // One client tick computes the part poses before the first reading.
        GAME.host.clientTick();
        double headZ = TestGame.partState(mob, MultipartMobExample.BONE_HEAD).pose().z();
        // Moves the head pivot's z from -10 to -20 model units; this only works if the shipped
        // file spells the pivot exactly this way.
        Files.writeString(mobFile, shipped.replace("\"pivot\": [0, 10, -10]", "\"pivot\": [0, 10, -20]"));
        GAME.host.reloadResources();
        GAME.host.clientTick();
        // 10 model units at 16 units per block is 10 / 16 = 0.625 blocks; the absolute value
        // leaves the direction of the shift out of the check.
        assertEquals(10.0 / 16.0, Math.abs(TestGame.partState(mob, MultipartMobExample.BONE_HEAD).pose().z() - headZ), 1e-3,
                "the client's predicted head moved with the reloaded model");
        // Removed so it doesn't stay in the shared level.
        mob.discard();
    }

    private static String rootOf(ResourceLocation id) {
        // GeoModelLoader caches by id, so this shows what was read at the last load or reload.
        List<GeoBone> roots = GeoModelLoader.load(id).topLevelBones();
        return roots.get(0).getName();
    }

    private static String model(String bone) {
        // A minimal geometry with a single bone named by the argument, holding one 1x1x1 cube on a
        // 16x16 texture, so the first root bone's name identifies which version was read.
        return "{\"format_version\": \"1.12.0\", \"minecraft:geometry\": [{\"description\": {\"identifier\": \"geometry.probe\","
                + " \"texture_width\": 16, \"texture_height\": 16}, \"bones\": [{\"name\": \"" + bone + "\", \"pivot\": [0, 0, 0],"
                + " \"cubes\": [{\"origin\": [0, 0, 0], \"size\": [1, 1, 1], \"uv\": [0, 0]}]}]}]}";
    }
}
