/*
 * Checks GeoModelLoader against model files. The first test loads the shipped dragon through a
 * server-data resource manager and checks its bone tree, mirrored pivots and rotations, and pose
 * reset. It also checks that the client model cache shares the loader's instance until caches are
 * cleared. A second test bakes a small file's cubes into quads, checking vertex positions in block
 * units and UVs divided by texture size, for per-face and box UVs. A third checks that three
 * broken or absent files fail with the model id in the message.
 */
package dev.fentanix.chaoslib.common.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.cache.ChaosLibCacheRegistry;
import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoQuad;
import dev.fentanix.chaoslib.common.cache.object.GeoVertex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;

class GeoModelLoaderTest {
    private static final ResourceManager SERVER = new MultiPackResourceManager(PackType.SERVER_DATA);
    private static final ResourceLocation DRAGON = ChaosLib.id("geo/example_dragon.geo.json");

    /**
     * Names in list order, so the comparisons also check child order.
     */
    private static List<String> names(List<GeoBone> bones) {
        return bones.stream().map(GeoBone::getName).toList();
    }

    /**
     * Depth first, parent before its children, including the starting bone itself.
     */
    private static void collect(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        bone.getChildBones().forEach(child -> collect(child, out));
    }

    @Test
    void shippedDragonLoadsOnTheServerAsOneSharedPosableInstance() {
        // The server's manager only sees data/, so this goes through the classpath fallback to assets/.
        BakedGeoModel dragon = GeoModelLoader.load(DRAGON, SERVER);
        // A second load returns the identical object, so the pose changes below act on the one
        // shared instance.
        assertSame(dragon, GeoModelLoader.load(DRAGON, SERVER));

        assertEquals(List.of("body"), names(dragon.topLevelBones()));
        GeoBone body = dragon.topLevelBones().get(0);
        assertEquals(List.of("neck", "tail_base", "wing_left_inner", "wing_right_inner", "leg_front_left", "leg_front_right",
                "leg_back_left", "leg_back_right"), names(body.getChildBones()));
        List<GeoBone> all = new ArrayList<>();
        collect(body, all);
        // Fifteen bones counting body itself; each bone's first cube must bake to six quads, one
        // per face.
        assertEquals(15, all.size());
        all.forEach(bone -> assertEquals(6, bone.getCubes().get(0).quads().length, bone.getName()));
        GeoBone head = dragon.getBone("head").orElseThrow();
        assertEquals("neck", head.getParent().getName());
        assertEquals("wing_left_outer", dragon.getBone("wing_left_tip").orElseThrow().getParent().getName());
        assertEquals(List.of("tail_tip"), names(dragon.getBone("tail_base").orElseThrow().getChildBones()));

        // The file's x axis is mirrored: pivot x and the X/Y rotations change sign; degrees become radians.
        GeoBone wing = dragon.getBone("wing_left_inner").orElseThrow();
        // The pivot x reads -12 after the mirror, so the file holds 12. The z rotation is not
        // mirrored and comes back as -10 degrees in radians.
        assertEquals(List.of(-12.0F, 20.0F, -6.0F), List.of(wing.getPivotX(), wing.getPivotY(), wing.getPivotZ()));
        assertEquals((float) Math.toRadians(-10), wing.getRotZ());
        assertEquals((float) Math.toRadians(20), dragon.getBone("neck").orElseThrow().getRotX());

        // Rotation, position and scale are changed. resetPose must restore the baked values: the
        // file's rotation, position 0 and scale 1.
        wing.setRotZ(1.0F);
        wing.setPosY(3.0F);
        wing.setScaleX(2.0F);
        dragon.resetPose();
        assertEquals(List.of((float) Math.toRadians(-10), 0.0F, 1.0F), List.of(wing.getRotZ(), wing.getPosY(), wing.getScaleX()));

        // The client cache hands out the loader's instance until a reload clears it.
        ResourceManager client = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        // Points the no-argument load and the model cache at a client-resources manager.
        GeoModelLoader.setClientResourceManager(() -> client);
        BakedGeoModel cached = ChaosLibCacheRegistry.getInstance().modelCache().get(DRAGON);
        assertSame(cached, GeoModelLoader.load(DRAGON));
        ChaosLibCacheRegistry.getInstance().clearCaches();
        // After clearCaches the cache bakes a new instance, so the old reference is no longer what
        // it returns.
        assertNotSame(cached, ChaosLibCacheRegistry.getInstance().modelCache().get(DRAGON));
    }

    @Test
    void facesBakeToBlockUnitsWithNormalisedUvsAndMissingPerFaceUvsLeaveNoQuad() {
        BakedGeoModel model = GeoModelLoader.load(ChaosLib.id("geo/test_faces.geo.json"), SERVER);
        // Cube x 1..3 in the file is -3..-1 in model space; y 2..6, z 3..9; texture 32x16.
        GeoQuad[] perFace = model.getBone("per_face").orElseThrow().getCubes().get(0).quads();
        // Slot 5 is null because that face has no per-face UV; the array keeps a slot for every
        // face, so readers of quads() must allow nulls.
        assertNull(perFace[5]);
        GeoQuad north = perFace[0];
        assertEquals(List.of(0.0F, 0.0F, -1.0F), List.of(north.normalX(), north.normalY(), north.normalZ()));
        // Positions are file units over 16: corner x -1, y 6, z 3. UVs are pixels over the 32 by
        // 16 texture: u 4, v 2. Vertex 2 is the opposite corner at x -3, y 2, uv 6, 6.
        assertEquals(new GeoVertex(-1 / 16F, 6 / 16F, 3 / 16F, 4 / 32F, 2 / 16F), north.vertices()[0]);
        assertEquals(new GeoVertex(-3 / 16F, 2 / 16F, 3 / 16F, 6 / 32F, 6 / 16F), north.vertices()[2]);

        // Box UV at [0, 0]: the north face sits right of the east strip, below the top row (u + depth, v + depth).
        GeoQuad boxNorth = model.getBone("box").orElseThrow().getCubes().get(0).quads()[0];
        // Depth is 6 (z 3 to 9), so north starts at u 0+6 and v 0+6. Width 2 and height 4 end it
        // at u 8 and v 10.
        assertEquals(new GeoVertex(-1 / 16F, 6 / 16F, 3 / 16F, 6 / 32F, 6 / 16F), boxNorth.vertices()[0]);
        assertEquals(new GeoVertex(-3 / 16F, 2 / 16F, 3 / 16F, 8 / 32F, 10 / 16F), boxNorth.vertices()[2]);
    }

    @Test
    void missingParentMalformedCubeAndMissingFileFailNamingTheModel() {
        // Each id must throw, and the message must contain the full id string.
        for (String path : List.of("test_missing_parent", "test_malformed_cube", "test_absent")) {
            ResourceLocation id = ChaosLib.id("geo/" + path + ".geo.json");
            // assertThrows accepts RuntimeException or any subclass.
            RuntimeException failure = assertThrows(RuntimeException.class, () -> GeoModelLoader.load(id, SERVER));
            assertTrue(failure.getMessage().contains(id.toString()), failure.getMessage());
        }
    }
}
