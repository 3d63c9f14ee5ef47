/*
 * Checks engine rules one at a time. The first test reads a GPU mesh's vertex buffer back and
 * checks its byte layout, and the second checks slot reuse in the block table. The third drives
 * the world index with a backend that records instance positions, to see the order in which
 * sections are scanned. The last writes appearance override JSON files where the client resource
 * manager finds them, resolves both test blocks, and deletes the files. GAME and the two blocks
 * are static and shared by all tests; both blocks use VolumeBlock, so each reports OWN as its own
 * appearance.
 */
package dev.fentanix.chaoslib.common.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoCube;
import dev.fentanix.chaoslib.common.cache.object.GeoQuad;
import dev.fentanix.chaoslib.common.cache.object.GeoVertex;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.engine.block.ChaosEngineBlockTable;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearanceRegistry;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedRenderBackend;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedWorldIndex;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.platform.Services;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;
import dev.fentanix.chaoslib.testing.TestGame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL15;

class EngineRulesTest {
    /**
     * Listed first, so static initialization creates the game before the two blocks below are
     * registered.
     */
    private static final TestGame GAME = new TestGame();
    private static final ChaosRetainedAppearance OWN = ChaosRetainedAppearance.fixedPose(ChaosLib.id("geo/example_dragon.geo.json"),
            ChaosLib.id("textures/entity/example_dragon.png"), 3.0F);

    static final class VolumeBlock extends Block implements ChaosRetainedBlock {
        VolumeBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public ChaosRetainedAppearance getVolumeAppearance(BlockState state) {
            return OWN;
        }
    }

    private static final Block VOLUME = Services.REGISTRATION.registerBlock(ChaosLib.id("test_volume"), VolumeBlock::new).get();
    /**
     * Same class as VOLUME under another id; the override written for this id is the one that gets
     * rejected.
     */
    private static final Block BROKEN_OVERRIDE = Services.REGISTRATION.registerBlock(ChaosLib.id("test_carrier"), VolumeBlock::new).get();

    @Test
    void meshVerticesFollowTheFixedLayoutWithBonesInTreeOrder() {
        BakedGeoModel dragon = GeoModelLoader.load(ChaosLib.id("geo/example_dragon.geo.json"));
        ChaosGpuGeoMesh mesh = ChaosGpuGeoMesh.getOrCreate(dragon);
        List<GeoBone> bones = mesh.getIndexedBones();
        // Bones are indexed in tree order: the root "body" comes before "neck", and "neck" before
        // "head".
        assertEquals(List.of("body", "neck", "head"), bones.subList(0, 3).stream().map(GeoBone::getName).toList());
        assertEquals(44, mesh.getVertexStride());
        // Each bone index covers 36 vertices, as the loop below checks (6 faces × 6 vertices); 540
        // vertices give 15 bone indices.
        assertEquals(15 * 6 * 6, mesh.getInstancedVertexCount());

        // Native byte order, so values read back match how the floats and ints were written into
        // the buffer.
        ByteBuffer vertices = ByteBuffer.allocateDirect(mesh.getInstancedVertexCount() * ChaosGpuGeoMesh.VERTEX_STRIDE).order(ByteOrder.nativeOrder());
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, mesh.getVertexBufferId());
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, vertices);
        for (int vertex = 0; vertex < mesh.getInstancedVertexCount(); vertex++) {
            // The bone index is an int at byte 24 of each 44-byte vertex; the position floats sit
            // at 0, 4 and 8, the color at 12, UV at 16 and 20, and the normal's z byte at 30.
            assertEquals(vertex / 36, vertices.getInt(vertex * ChaosGpuGeoMesh.VERTEX_STRIDE + 24), "bone index of vertex " + vertex);
        }
        // The second triangle of the neck's first face: corners 0, 2, 3 of the quad.
        GeoCube neck = bones.get(1).getCubes().get(0);
        GeoQuad face = neck.quads()[0];
        // Vertex 39 is bone 1's first face (36 vertices on) plus 3, which is the first vertex of
        // that face's second triangle; vertex 41, two strides further on, is corner 3.
        int base = (36 + 3) * ChaosGpuGeoMesh.VERTEX_STRIDE;
        GeoVertex corner = face.vertices()[0];
        assertEquals(corner.x(), vertices.getFloat(base), 1e-6);
        assertEquals(corner.y(), vertices.getFloat(base + 4), 1e-6);
        assertEquals(corner.z(), vertices.getFloat(base + 8), 1e-6);
        // All four color bytes set, which reads as −1 when taken as an int.
        assertEquals(-1, vertices.getInt(base + 12), "white");
        assertEquals(corner.texU(), vertices.getFloat(base + 16), 1e-6);
        assertEquals(corner.texV(), vertices.getFloat(base + 20), 1e-6);
        // The normal is stored as a signed byte scaled by 127 and rounded, for example 1.0 → 127.
        assertEquals(Math.round(face.normalZ() * 127), vertices.get(base + 30));
        GeoVertex third = face.vertices()[3];
        assertEquals(third.x(), vertices.getFloat(base + 2 * ChaosGpuGeoMesh.VERTEX_STRIDE), 1e-6);
    }

    @Test
    void freedTableSlotsAreReusedBeforeTheTableGrows() {
        ChaosEngineBlockTable table = new ChaosEngineBlockTable(256);
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(slot, table.allocate());
        }
        // Slot 7 was never handed out, and freeing it neither produces slot 7 nor raises the scan
        // count.
        table.free(1);
        table.free(7);
        assertEquals(1, table.allocate());
        // With slot 1 reused, the next free slot is 3, so slots 0 to 3 are in use and the scan
        // count is 4.
        assertEquals(3, table.allocate());
        assertEquals(4, table.getScanCount());
        table.close();
    }

    /** Records the block instances the index adds. */
    private static final class RecordingBackend implements ChaosRetainedRenderBackend {
        /**
         * Positions are kept in call order, so tests can assert the order in which sections were
         * scanned.
         */
        final List<BlockPos> added = new ArrayList<>();

        @Override
        public int registerDraw(BakedGeoModel model, @Nullable GeoAnimationData animation, @Nullable String clip, ResourceLocation texture,
                                RenderType renderType, float boundingRadius) {
            return 0;
        }

        @Override
        public int addInstance(int drawSlot, int x, int y, int z, float originX, float originY, float originZ, float phase, float speed,
                               int tint, int packedLight, int yawSteps, int[] faceLight, int cullMask, boolean triggered, float restingCycle) {
            added.add(new BlockPos(x, y, z));
            // Returns increasing instance slots, one per added block.
            return added.size() - 1;
        }

        @Override
        public void removeInstance(int drawSlot, int instanceSlot) {
        }

        @Override
        public void retrigger(int instanceSlot, boolean open) {
        }

        @Override
        public void clear() {
        }

        @Override
        public void render(ChaosWorldRenderContext context) {
        }

        @Override
        public void close() {
        }
    }

    @Test
    void changedSectionsAreRescannedBeforeTheBudgetedDirtyOnes() {
        // All four blocks share one chunk column, in sections y 0, 1, 2 and 6 (y >> 4).
        List<BlockPos> blocks = List.of(new BlockPos(8, 8, 8), new BlockPos(8, 24, 8), new BlockPos(8, 40, 8), new BlockPos(8, 104, 8));
        blocks.forEach(pos -> GAME.level.setBlock(pos, VOLUME.defaultBlockState(), Block.UPDATE_ALL));
        GAME.sendChunk(blocks.get(0));
        RecordingBackend backend = new RecordingBackend();
        ChaosRetainedWorldIndex index = new ChaosRetainedWorldIndex(backend);
        index.setLevel(GAME.clientLevel);

        // With a budget of 0 no merely dirty section is processed, so nothing is added yet.
        index.processDirtySections(0);
        // Marks section 6 as changed, which moves it ahead of the dirty queue.
        index.markBlockChanged(8, 104, 8);
        index.processDirtySections(0);
        assertEquals(List.of(blocks.get(3)), backend.added, "a changed section ignores the budget");
        index.processDirtySections(2);
        assertEquals(List.of(blocks.get(3), blocks.get(0)), backend.added, "two dirty sections a frame: the player's, then the empty one below");
        index.processDirtySections(1);
        assertEquals(List.of(blocks.get(3), blocks.get(0), blocks.get(1)), backend.added, "then the one above");
    }

    @Test
    void resourcePackOverridesReplaceABlocksOwnAppearanceUnlessTheyAreMalformed() throws IOException {
        // Written under target/test-classes/assets/chaoslib/volumes with file names matching the
        // block ids, so reload() picks them up as client resources.
        Path volumes = Files.createDirectories(Path.of("target", "test-classes", "assets", "chaoslib", "volumes"));
        Files.writeString(volumes.resolve("test_volume.json"), "{\"model\": \"geo/example_trident.geo.json\","
                + " \"texture\": \"minecraft:textures/entity/trident.png\", \"bounding_radius\": 2.0, \"tint\": \"#FF8000\","
                + " \"occludes_neighbors\": true}");
        Files.writeString(volumes.resolve("test_carrier.json"), "{\"model\": \"geo/example_trident.geo.json\","
                + " \"texture\": \"textures/entity/trident.png\", \"animation\": \"animations/example_dragon.animation.json\","
                + " \"bounding_radius\": 2.0}");
        ChaosRetainedAppearanceRegistry.reload(new MultiPackResourceManager(PackType.CLIENT_RESOURCES));
        ChaosRetainedAppearance override = ChaosRetainedAppearanceRegistry.resolve((ChaosRetainedBlock) VOLUME, VOLUME, VOLUME.defaultBlockState());
        // The model path has no namespace and resolves under chaoslib, while the texture keeps
        // minecraft; tint "#FF8000" becomes 0xFF8000FF, the RGB followed by a full alpha byte; of
        // the four flags, only occludes_neighbors is true.
        assertEquals(new ChaosRetainedAppearance(ChaosLib.id("geo/example_trident.geo.json"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/trident.png"), null, null, 1.0F, 2.0F, 0xFF8000FF,
                false, false, true, false), override);
        // The whole override is dropped, not only its animation, so the block's own OWN appearance
        // comes back.
        assertEquals(OWN, ChaosRetainedAppearanceRegistry.resolve((ChaosRetainedBlock) BROKEN_OVERRIDE, BROKEN_OVERRIDE,
                BROKEN_OVERRIDE.defaultBlockState()), "an animation without a clip is rejected");
        // Removed so later reloads in the same test run do not pick these overrides up.
        Files.delete(volumes.resolve("test_volume.json"));
        Files.delete(volumes.resolve("test_carrier.json"));
    }
}
