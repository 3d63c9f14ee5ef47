package dev.fentanix.chaoslib.common.multipart.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartLocalBox;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

class GeoMultipartHitboxMathTest {
    /**
     * Absolute tolerance for all doubles here. The poses rotate through float quaternions, so
     * exact equality would fail.
     */
    private static final double TOLERANCE = 1.0E-5;
    private static final double ROOT_TWO = Math.sqrt(2.0);
    /** One 2x2x2 box centered on the pose. */
    private static final List<GeoMultipartLocalBox> CUBE = List.of(box(2.0F, 0.0F));
    /**
     * Unrotated pose at the world origin. With CUBE it spans -1 to 1 on every axis.
     */
    private static final GeoTrackedBonePose ORIGIN = GeoTrackedBonePose.atPosition(Vec3.ZERO);
    /**
     * The cube yawed 45 degrees. From above it is a diamond whose corners sit sqrt 2 out along x
     * and z.
     */
    private static final GeoTrackedBonePose DIAMOND = yawed(0.0, 0.0, 0.0, 45.0);

    /**
     * Cube of edge size whose center is moved centerX along the pose's local x.
     */
    private static GeoMultipartLocalBox box(float size, float centerX) {
        return new GeoMultipartLocalBox(size, size, size, centerX, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Pose at (x, y, z) turned by degrees about the vertical axis.
     */
    private static GeoTrackedBonePose yawed(double x, double y, double z, double degrees) {
        return new GeoTrackedBonePose(new Vec3(x, y, z), new Quaternionf().rotateY((float) Math.toRadians(degrees)));
    }

    /**
     * Compares by distance, so one tolerance covers all three components.
     */
    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0.0, expected.distanceTo(actual), TOLERANCE, () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void separatingAxesSeeTheRotatedBoxNotItsBounds() {
        // Each corner (±1, ±1) turns 45 degrees onto an axis at ±sqrt 2. The height stays ±1.
        AABB bounds = GeoMultipartHitboxMath.enclosingBox(DIAMOND, CUBE);
        assertEquals(ROOT_TWO, bounds.maxX, TOLERANCE);
        assertEquals(-ROOT_TWO, bounds.minZ, TOLERANCE);
        assertEquals(1.0, bounds.maxY, TOLERANCE);

        // Inside the bounds near their corner, but outside the diamond |x| + |z| <= sqrt 2.
        assertFalse(GeoMultipartHitboxMath.intersectsAabb(DIAMOND, CUBE, new Vec3(1.1, 0.0, 1.1), 0.2, 0.2, 0.2));
        // The probe's near face is at x = 0.9, inside the diamond's corner at x = sqrt 2.
        assertTrue(GeoMultipartHitboxMath.intersectsAabb(DIAMOND, CUBE, new Vec3(1.1, 0.0, 0.0), 0.2, 0.2, 0.2));
        // Tipped on a corner: every face axis overlaps, only an edge-cross-edge axis finds the gap.
        var tipped = new GeoTrackedBonePose(Vec3.ZERO, new Quaternionf().rotateY((float) Math.toRadians(45.0)).rotateX((float) Math.toRadians(45.0)));
        assertFalse(GeoMultipartHitboxMath.intersectsAabb(tipped, CUBE, new Vec3(1.7, 0.0, 1.7), 0.5, 0.5, 0.5));
        assertTrue(GeoMultipartHitboxMath.intersectsAabb(tipped, CUBE, new Vec3(1.2, 0.0, 1.2), 0.5, 0.5, 0.5));
        // Touching a face is not an overlap.
        assertFalse(GeoMultipartHitboxMath.intersectsAabb(ORIGIN, CUBE, new Vec3(1.5, 0.0, 0.0), 0.5, 0.5, 0.5));
        // A 0.01 overlap already counts, so only exact contact is excluded.
        assertTrue(GeoMultipartHitboxMath.intersectsAabb(ORIGIN, CUBE, new Vec3(1.49, 0.0, 0.0), 0.5, 0.5, 0.5));
    }

    @Test
    void sweepFindsTimeAndNormalOfFirstContact() {
        // Head-on against the diamond's vertical edge at x = -sqrt 2.
        GeoMultipartSweepResult hit = GeoMultipartHitboxMath.sweepAabb(DIAMOND, CUBE, new Vec3(-3.0, 0.0, 0.0), 0.5, 0.5, 0.5, new Vec3(4.0, 0.0, 0.0)).orElseThrow();
        // The probe's leading face starts at -2.5 and must close 2.5 - sqrt 2, about 1.086, of a
        // 4.0 move. Time is a fraction of the move, about 0.271.
        assertEquals((3.0 - 0.5 - ROOT_TWO) / 4.0, hit.time(), TOLERANCE);
        assertVec(new Vec3(-1.0, 0.0, 0.0), hit.normal());

        // Falling onto the cube from above: normal up.
        hit = GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, new Vec3(0.3, 2.0, 0.0), 0.5, 0.5, 0.5, new Vec3(0.0, -1.0, 0.0)).orElseThrow();
        assertEquals(0.5, hit.time(), TOLERANCE);
        assertVec(new Vec3(0.0, 1.0, 0.0), hit.normal());

        // Grazing: sliding along the top face, or passing the diamond beside its edge, is no hit.
        assertTrue(GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, new Vec3(-3.0, 1.5, 0.0), 0.5, 0.5, 0.5, new Vec3(6.0, 0.0, 0.0)).isEmpty());
        // The probe's nearest corner stays on x - z = 1.5, just outside the face x - z = sqrt 2.
        assertTrue(GeoMultipartHitboxMath.sweepAabb(DIAMOND, CUBE, new Vec3(-1.0, 0.0, -3.0), 0.25, 0.25, 0.25, new Vec3(3.0, 0.0, 3.0)).isEmpty());
        // Too short to reach.
        assertTrue(GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, new Vec3(-3.0, 0.0, 0.0), 0.5, 0.5, 0.5, new Vec3(1.4, 0.0, 0.0)).isEmpty());

        // Starting in contact: moving in stops at once, moving away is free.
        Vec3 touching = new Vec3(-1.5, 0.0, 0.0);
        // The probe's max x is -1.0, exactly the cube's min x.
        hit = GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, touching, 0.5, 0.5, 0.5, new Vec3(1.0, 0.0, 0.0)).orElseThrow();
        assertEquals(0.0, hit.time(), TOLERANCE);
        assertVec(new Vec3(-1.0, 0.0, 0.0), hit.normal());
        assertTrue(GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, touching, 0.5, 0.5, 0.5, new Vec3(-1.0, 0.0, 0.0)).isEmpty());

        // Embedded: deeper is blocked at time 0, leaving or sliding along the face is not.
        Vec3 embedded = new Vec3(-1.3, 0.0, 0.0);
        hit = GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, embedded, 0.5, 0.5, 0.5, new Vec3(0.5, 0.0, 0.0)).orElseThrow();
        // Zero tolerance: an embedded start is clamped to exactly 0, never negative.
        assertEquals(0.0, hit.time(), 0.0);
        assertVec(new Vec3(-1.0, 0.0, 0.0), hit.normal());
        // A probe that starts overlapping can still leave or slide, so an embedded start never
        // traps it.
        assertTrue(GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, embedded, 0.5, 0.5, 0.5, new Vec3(-0.5, 0.0, 0.0)).isEmpty());
        assertTrue(GeoMultipartHitboxMath.sweepAabb(ORIGIN, CUBE, embedded, 0.5, 0.5, 0.5, new Vec3(0.0, 0.0, 0.5)).isEmpty());
    }

    @Test
    void penetrationPushesOutTheShortestWay() {
        // The probe's min x of 0.9 sits 0.1 inside the face at x = 1. Every other way out is
        // longer.
        assertVec(new Vec3(0.1, 0.0, 0.0), GeoMultipartHitboxMath.penetration(ORIGIN, CUBE, new Vec3(1.4, 0.2, 0.0), 0.5, 0.5, 0.5));
        // The probe's bottom is at 1.85 - 0.9 = 0.95, which is 0.05 below the top at 1.
        assertVec(new Vec3(0.0, 0.05, 0.0), GeoMultipartHitboxMath.penetration(ORIGIN, CUBE, new Vec3(0.2, 1.85, -0.3), 0.3, 0.9, 0.3));
        // Touching the top face gives a zero push, not a tiny one.
        assertVec(Vec3.ZERO, GeoMultipartHitboxMath.penetration(ORIGIN, CUBE, new Vec3(0.0, 2.0, 0.0), 0.5, 0.5, 0.5));
        // Out of the diamond's face, along its normal (1, 0, 1) / sqrt 2.
        Vec3 push = GeoMultipartHitboxMath.penetration(DIAMOND, CUBE, new Vec3(0.6, 0.0, 0.6), 0.1, 0.1, 0.1);
        // The face is 1 from the center along the normal. The probe's center projects to 1.2 /
        // sqrt 2 and its extent to 0.1 sqrt 2. That gives a depth of about 0.293.
        double depth = 0.1 * ROOT_TWO + 1.0 - 1.2 / ROOT_TWO;
        assertVec(new Vec3(depth / ROOT_TWO, 0.0, depth / ROOT_TWO), push);

        // Across the seam of two boxes each box alone would push sideways into the other; up is shorter.
        List<GeoMultipartLocalBox> pair = List.of(box(2.0F, 0.0F), box(2.0F, 2.0F));
        // The probe's bottom at 0.1 lies 0.9 under the shared top at y = 1.
        assertVec(new Vec3(0.0, 0.9, 0.0), GeoMultipartHitboxMath.penetration(ORIGIN, pair, new Vec3(1.0, 0.6, 0.0), 0.5, 0.5, 0.5));
    }

    @Test
    void supportProbeFindsTheSurfaceUnderTheBox() {
        // Flat top at y = 1, box bottom 0.05 above it.
        var flat = GeoMultipartHitboxMath.findSupportSurface(ORIGIN, CUBE, new Vec3(0.2, 1.95, 0.0), 0.3, 0.9, 0.3, 0.1, 0.0872).orElseThrow();
        assertVec(new Vec3(0.0, 1.0, 0.0), flat.normal());
        assertEquals(0.05, flat.descent(), TOLERANCE);
        // A probe depth of 0.02 stops short of the 0.05 gap.
        assertTrue(GeoMultipartHitboxMath.findSupportSurface(ORIGIN, CUBE, new Vec3(0.2, 1.95, 0.0), 0.3, 0.9, 0.3, 0.02, 0.0872).isEmpty());
        // Beside the footprint there is nothing below.
        assertTrue(GeoMultipartHitboxMath.findSupportSurface(ORIGIN, CUBE, new Vec3(1.4, 1.95, 0.0), 0.3, 0.9, 0.3, 0.1, 0.0872).isEmpty());

        // Embedded 0.05 deep: the box must rise.
        var embedded = GeoMultipartHitboxMath.findSupportSurface(ORIGIN, CUBE, new Vec3(0.2, 1.85, 0.0), 0.3, 0.9, 0.3, 0.1, 0.0872).orElseThrow();
        // A negative descent means the box must rise by that much.
        assertEquals(-0.05, embedded.descent(), TOLERANCE);
        // Embedded deeper than the probe depth, it is stuck, not standing; sunk past its middle, likewise.
        assertTrue(GeoMultipartHitboxMath.findSupportSurface(ORIGIN, CUBE, new Vec3(0.2, 1.7, 0.0), 0.3, 0.9, 0.3, 0.1, 0.0872).isEmpty());
        assertTrue(GeoMultipartHitboxMath.findSupportSurface(ORIGIN, CUBE, new Vec3(0.2, 0.5, 0.0), 0.3, 0.9, 0.3, 0.1, 0.0872).isEmpty());

        // A 4 x 1 x 4 slab tilted 30 degrees about z; the box lands on its lower corner.
        double angle = Math.toRadians(30.0);
        var tilted = new GeoTrackedBonePose(Vec3.ZERO, new Quaternionf().rotateZ((float) angle));
        var slab = List.of(new GeoMultipartLocalBox(4.0F, 1.0F, 4.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
        // The rotated top face has normal (-sin 30, cos 30, 0).
        var slope = GeoMultipartHitboxMath.findSupportSurface(tilted, slab, new Vec3(0.0, 1.0, 0.0), 0.25, 0.25, 0.25, 0.1, 0.0872).orElseThrow();
        assertVec(new Vec3(-Math.sin(angle), Math.cos(angle), 0.0), slope.normal());
        // The gap along the normal is cos 30 - 0.25 (sin + cos) - 0.5, about 0.0245. Descent is
        // the vertical drop, so it is divided by cos 30, giving about 0.0283.
        assertEquals(1.0 - (0.5 + 0.25 * (Math.sin(angle) + Math.cos(angle))) / Math.cos(angle), slope.descent(), TOLERANCE);
        // A 30 degree face is too steep for minUpY 0.9 unless the slope tolerance widens it.
        assertTrue(GeoMultipartHitboxMath.findSupportSurface(tilted, slab, new Vec3(0.0, 1.0, 0.0), 0.25, 0.25, 0.25, 0.1, 0.9).isEmpty());
        assertTrue(GeoMultipartHitboxMath.findSupportSurface(tilted, slab, new Vec3(0.0, 1.0, 0.0), 0.25, 0.25, 0.25, 0.1, 0.9, 0.08).isPresent());
    }

    @Test
    void surfaceDeltaFollowsTheRotatingPart() {
        // A quarter turn of yaw about (10, 64, 10) plus a step of 1 in x carries (12, 65, 10) to (11, 65, 8).
        Vec3 delta = GeoMultipartHitboxMath.surfaceDeltaAt(yawed(10.0, 64.0, 10.0, 0.0), yawed(11.0, 64.0, 10.0, 90.0), new Vec3(12.0, 65.0, 10.0));
        assertVec(new Vec3(-1.0, 0.0, -2.0), delta);
        // From an already turned pose: (0, 0, -2) is local (2, 0, 0) and goes to (-2, 0, 0).
        delta = GeoMultipartHitboxMath.surfaceDeltaAt(yawed(0.0, 0.0, 0.0, 90.0), yawed(0.0, 0.0, 0.0, 180.0), new Vec3(0.0, 0.0, -2.0));
        assertVec(new Vec3(-2.0, 0.0, 2.0), delta);

        // Bone poses: a pivot in pixels through a model matrix; offsets in the turned frame.
        GeoTrackedBonePose bone = GeoTrackedBonePose.fromMatrix(new Matrix4f().translate(1.0F, 2.0F, 3.0F).rotateY((float) Math.toRadians(90.0)), 16.0F, 0.0F, 0.0F);
        assertVec(new Vec3(1.0, 2.0, 2.0), bone.position());
        // A dot of 1 means the bone turned exactly like a 90 degree yaw.
        assertEquals(1.0F, bone.rotationDot(yawed(0.0, 0.0, 0.0, 90.0)), 1.0E-6F);
        // Local +x is world -z in the turned frame, so z drops from 2 to 1.
        assertVec(new Vec3(1.0, 2.0, 1.0), bone.withLocalOffset(1.0, 0.0, 0.0).position());
    }

    @Test
    void clipRayEntersTheNearestBox() {
        // The second box sits 3 blocks along local x, which a quarter turn of yaw makes -z.
        GeoTrackedBonePose pose = yawed(0.0, 10.0, 0.0, 90.0);
        // Unit boxes at world z 0 and z -3, both spanning y 9.5 to 10.5.
        List<GeoMultipartLocalBox> boxes = List.of(box(1.0F, 0.0F), box(1.0F, 3.0F));
        // Going toward +z, the ray first meets the far box's face at z = -3.5.
        assertVec(new Vec3(0.0, 10.0, -3.5), GeoMultipartHitboxMath.clipRay(pose, boxes, new Vec3(0.0, 10.0, -10.0), new Vec3(0.0, 10.0, 10.0)).orElseThrow());
        assertVec(new Vec3(0.0, 10.0, 0.5), GeoMultipartHitboxMath.clipRay(pose, boxes, new Vec3(0.0, 10.0, 10.0), new Vec3(0.0, 10.0, -10.0)).orElseThrow());
        // The segment ends at z 0.6, short of the near box's face at 0.5.
        assertTrue(GeoMultipartHitboxMath.clipRay(pose, boxes, new Vec3(0.0, 10.0, 10.0), new Vec3(0.0, 10.0, 0.6)).isEmpty());
        // At y 10.6 the ray passes above both boxes' tops at 10.5.
        assertTrue(GeoMultipartHitboxMath.clipRay(pose, boxes, new Vec3(0.0, 10.6, -10.0), new Vec3(0.0, 10.6, 10.0)).isEmpty());
    }
}
