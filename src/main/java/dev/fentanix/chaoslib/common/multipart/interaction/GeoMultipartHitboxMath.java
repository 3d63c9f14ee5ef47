package dev.fentanix.chaoslib.common.multipart.interaction;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartLocalBox;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Geometry of a part: the union of its local boxes placed at a resolved pose, each an oriented box,
 * tested against an axis-aligned box given by its center and half extents. Boxes that only touch
 * do not overlap. Normals point from the part toward the other box.
 */
public final class GeoMultipartHitboxMath {
    /**
     * Overlaps this shallow or shallower count as touching, so resting boxes do not collide.
     */
    private static final double EPSILON = 1.0E-7;
    /**
     * A movement component this small along an axis counts as no motion along it.
     */
    private static final double PARALLEL = 1.0E-12;
    private static final Vec3[] WORLD_AXES = {new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0)};
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);

    private GeoMultipartHitboxMath() {
    }

    /**
     * A surface under a box: its upward normal and how far the box must move down to rest on it
     * (negative when the box is embedded and must rise).
     */
    public record SupportSurface(Vec3 normal, double descent) {
    }

    /**
     * An empty box list never intersects.
     */
    public static boolean intersectsAabb(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes, Vec3 center, double hx, double hy, double hz) {
        for (Obb box : place(pose, boxes)) {
            if (separation(box, center, hx, hy, hz) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Earliest contact of the box moving by {@code movement}: time is the fraction of the movement
     * before contact. A box already overlapping gives time 0 with the normal of its shortest way out,
     * unless it moves out or along the surface: then there is no hit.
     */
    public static Optional<GeoMultipartSweepResult> sweepAabb(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes, Vec3 center, double hx, double hy, double hz, Vec3 movement) {
        GeoMultipartSweepResult earliest = null;
        for (Obb box : place(pose, boxes)) {
            Interval contact = overlap(box, center, hx, hy, hz, movement);
            // Skips boxes met only before the move starts (exit <= 0) or only after it ends (enter
            // >= 1).
            if (contact == null || contact.exit <= 0.0 || contact.enter >= 1.0) {
                continue;
            }
            GeoMultipartSweepResult hit;
            if (contact.enter >= 0.0) {
                hit = new GeoMultipartSweepResult(contact.enter, contact.normal);
            } else {
                // Already overlapping at the start: the shortest push points toward the box, so a
                // move with dot >= 0 leaves or slides and is let through, letting stuck boxes
                // escape.
                Vec3 push = separation(box, center, hx, hy, hz);
                if (push == null || push.dot(movement) >= 0.0) {
                    continue;
                }
                hit = new GeoMultipartSweepResult(0.0, push.scale(1.0 / push.length()));
            }
            if (earliest == null || hit.time() < earliest.time()) {
                earliest = hit;
            }
        }
        return Optional.ofNullable(earliest);
    }

    /**
     * Shortest translation of the box out of the whole union, or zero when they do not overlap.
     * Exact for one box; for several, the ways out tried are each overlapped box's shortest one and
     * the six world directions, each lengthened until no box of the union is hit.
     */
    public static Vec3 penetration(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes, Vec3 center, double hx, double hy, double hz) {
        List<Obb> placed = place(pose, boxes);
        List<Vec3> directions = new ArrayList<>();
        for (Obb box : placed) {
            Vec3 push = separation(box, center, hx, hy, hz);
            if (push != null) {
                directions.add(push.scale(1.0 / push.length()));
            }
        }
        // No box overlaps, so the world-axis trials are skipped and zero returned.
        if (directions.isEmpty()) {
            return Vec3.ZERO;
        }
        // A box's own way out can lead into a neighbouring box; world directions give fallbacks
        // for such unions.
        for (Vec3 axis : WORLD_AXES) {
            directions.add(axis);
            directions.add(axis.scale(-1.0));
        }
        Vec3 best = Vec3.ZERO;
        double bestLength = Double.POSITIVE_INFINITY;
        for (Vec3 direction : directions) {
            // Each direction is lengthened past every box it runs into; the shortest total wins.
            double length = exitDistance(placed, center, hx, hy, hz, direction);
            if (length < bestLength) {
                bestLength = length;
                best = direction.scale(length);
            }
        }
        return best;
    }

    public static Optional<SupportSurface> findSupportSurface(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes, Vec3 center, double hx, double hy, double hz, double depth, double minUpY) {
        return findSupportSurface(pose, boxes, center, hx, hy, hz, depth, minUpY, 0.0);
    }

    /**
     * Highest surface facing up (normal y at least {@code minUpY - slopeTolerance}) that the box
     * reaches when moved straight down by at most {@code depth}; an embedded box counts while it is
     * embedded no deeper than {@code depth} (deeper, it is stuck rather than standing) and the
     * surface is below its center.
     */
    public static Optional<SupportSurface> findSupportSurface(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes, Vec3 center, double hx, double hy, double hz, double depth, double minUpY, double slopeTolerance) {
        SupportSurface highest = null;
        for (Obb box : place(pose, boxes)) {
            Interval contact = overlap(box, center, hx, hy, hz, DOWN);
            // DOWN is a unit vector, so enter is the drop distance. exit <= 0 means the part lies
            // wholly above. Embedding is capped by hy, so a surface above the center never counts:
            // hy 0.9 and depth 0.6 allow 0.6 of embedding.
            if (contact == null || contact.exit <= 0.0 || contact.enter > depth || contact.enter < -Math.min(hy, depth)
                    || contact.normal.y < minUpY - slopeTolerance) {
                continue;
            }
            // The smallest descent is the highest surface; an embedded box (negative descent)
            // beats one still falling.
            if (highest == null || contact.enter < highest.descent()) {
                highest = new SupportSurface(contact.normal, contact.enter);
            }
        }
        return Optional.ofNullable(highest);
    }

    /**
     * Displacement of a point carried rigidly by the part from the previous to the current pose.
     */
    public static Vec3 surfaceDeltaAt(GeoTrackedBonePose previous, GeoTrackedBonePose current, Vec3 worldPoint) {
        // Maps the point into the previous pose's frame and back out with the current one. A pure
        // shift by (1, 0, 0) gives (1, 0, 0) for every point.
        Vector3d local = rotationOf(previous).transformInverse(worldPoint.x - previous.x(), worldPoint.y - previous.y(), worldPoint.z - previous.z(), new Vector3d());
        Vector3d moved = rotationOf(current).transform(local);
        return new Vec3(current.x() + moved.x - worldPoint.x, current.y() + moved.y - worldPoint.y, current.z() + moved.z - worldPoint.z);
    }

    /**
     * Smallest axis-aligned box holding every box of the part; a point at the pose when there are none.
     */
    public static AABB enclosingBox(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes) {
        // With no boxes this point is returned. The first box replaces it, so the pose origin is
        // not added to the bounds.
        AABB enclosing = new AABB(pose.x(), pose.y(), pose.z(), pose.x(), pose.y(), pose.z());
        List<Obb> placed = place(pose, boxes);
        for (int i = 0; i < placed.size(); i++) {
            Obb box = placed.get(i);
            double rx = box.radius(WORLD_AXES[0]);
            double ry = box.radius(WORLD_AXES[1]);
            double rz = box.radius(WORLD_AXES[2]);
            // Each radius is the box's shadow on a world axis, giving the tight axis-aligned
            // bounds of the rotated box.
            AABB bounds = new AABB(box.center.x - rx, box.center.y - ry, box.center.z - rz, box.center.x + rx, box.center.y + ry, box.center.z + rz);
            enclosing = i == 0 ? bounds : enclosing.minmax(bounds);
        }
        return enclosing;
    }

    /**
     * Nearest point where the segment enters the part; {@code from} itself when it starts inside.
     */
    public static Optional<Vec3> clipRay(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes, Vec3 from, Vec3 to) {
        Vec3 ray = to.subtract(from);
        double nearest = Double.POSITIVE_INFINITY;
        for (Obb box : place(pose, boxes)) {
            // A zero-size box at from moved by the ray: t in [0, 1] runs along the segment.
            Interval inside = overlap(box, from, 0.0, 0.0, 0.0, ray);
            // exit > 0 drops boxes behind from, enter <= 1 those beyond to; max with 0 returns
            // from when it starts inside.
            if (inside != null && inside.exit > 0.0 && inside.enter <= 1.0) {
                nearest = Math.min(nearest, Math.max(0.0, inside.enter));
            }
        }
        return nearest == Double.POSITIVE_INFINITY ? Optional.empty() : Optional.of(from.add(ray.scale(nearest)));
    }

    /**
     * Shortest push out of one oriented box (separating-axis test over the 15 axes), or null
     * when the boxes do not overlap.
     */
    private static Vec3 separation(Obb box, Vec3 center, double hx, double hy, double hz) {
        Vec3 offset = center.subtract(box.center);
        Vec3 push = null;
        double shallowest = Double.POSITIVE_INFINITY;
        // Any one axis with depth <= EPSILON separates the boxes, so the test stops there.
        for (int k = 0; k < 15; k++) {
            Vec3 axis = box.axis(k);
            if (axis == null) {
                continue;
            }
            double distance = offset.dot(axis);
            double depth = box.radius(axis) + aabbRadius(axis, hx, hy, hz) - Math.abs(distance);
            if (depth <= EPSILON) {
                return null;
            }
            if (depth < shallowest) {
                shallowest = depth;
                // The push follows the sign of the offset, pointing from the part toward the box.
                // Radii 1 and 0.5 at distance -1.2 on x give depth 0.3, push (-0.3, 0, 0).
                push = axis.scale(distance < 0.0 ? -depth : depth);
            }
        }
        return push;
    }

    /**
     * Times t at which the axis-aligned box moved by t * movement overlaps one oriented box, over all
     * real t, with the normal of the last axis to start overlapping; null when it never overlaps.
     * Overlaps shallower than EPSILON do not count, as in {@link #separation}.
     */
    private static Interval overlap(Obb box, Vec3 center, double hx, double hy, double hz, Vec3 movement) {
        Vec3 offset = center.subtract(box.center);
        Interval interval = new Interval();
        for (int k = 0; k < 15; k++) {
            Vec3 axis = box.axis(k);
            if (axis == null) {
                continue;
            }
            // Shrunk by EPSILON so touching does not count, matching separation.
            double reach = box.radius(axis) + aabbRadius(axis, hx, hy, hz) - EPSILON;
            double distance = offset.dot(axis);
            double speed = movement.dot(axis);
            // With no motion along this axis, overlap there holds at all times or never.
            if (Math.abs(speed) < PARALLEL) {
                if (Math.abs(distance) >= reach) {
                    return null;
                }
                continue;
            }
            double sign = Math.signum(speed);
            // Distance 3, reach 1, speed -2 gives enter (1 - 3) / -2 = 1 and exit (-1 - 3) / -2 =
            // 2.
            double enter = (-sign * reach - distance) / speed;
            if (enter > interval.enter) {
                interval.enter = enter;
                // The normal opposes the motion, pointing from the part toward the incoming box.
                interval.normal = axis.scale(-sign);
            }
            interval.exit = Math.min(interval.exit, (sign * reach - distance) / speed);
        }
        // With zero movement and an overlap, every axis is skipped: enter stays negative infinity
        // and the normal stays null.
        return interval.enter < interval.exit ? interval : null;
    }

    /**
     * How far the box must move along a unit direction until it overlaps no box of the union.
     */
    private static double exitDistance(List<Obb> placed, Vec3 center, double hx, double hy, double hz, Vec3 direction) {
        double length = 0.0;
        // Repeats until a pass moves no further, since leaving one box can land inside another.
        for (boolean moved = true; moved; ) {
            moved = false;
            for (Obb box : placed) {
                Interval inside = overlap(box, center, hx, hy, hz, direction);
                // Extends only when the current length lies strictly inside a box's overlap.
                if (inside != null && inside.enter < length && length < inside.exit) {
                    length = inside.exit;
                    moved = true;
                }
            }
        }
        return length;
    }

    private static double aabbRadius(Vec3 axis, double hx, double hy, double hz) {
        return hx * Math.abs(axis.x) + hy * Math.abs(axis.y) + hz * Math.abs(axis.z);
    }

    private static Quaterniond rotationOf(GeoTrackedBonePose pose) {
        // Normalized so a non-unit stored quaternion rotates without scaling.
        return new Quaterniond(pose.qx(), pose.qy(), pose.qz(), pose.qw()).normalize();
    }

    private static List<Obb> place(GeoTrackedBonePose pose, List<GeoMultipartLocalBox> boxes) {
        List<Obb> placed = new ArrayList<>(boxes.size());
        for (GeoMultipartLocalBox box : boxes) {
            placed.add(new Obb(pose, box));
        }
        return placed;
    }

    private static final class Interval {
        private double enter = Double.NEGATIVE_INFINITY;
        private double exit = Double.POSITIVE_INFINITY;
        private Vec3 normal;
    }

    /**
     * A local box in world space: center, unit axes and half extents along them.
     */
    private static final class Obb {
        private final Vec3 center;
        private final Vec3[] axes;
        private final double[] half;

        private Obb(GeoTrackedBonePose pose, GeoMultipartLocalBox box) {
            Quaterniond rotation = rotationOf(pose);
            Vector3d offset = rotation.transform(box.centerX(), box.centerY(), box.centerZ(), new Vector3d());
            // mul changes rotation in place, so the center offset above must be taken first.
            // Applies the pose rotation and then the box's own.
            Matrix3d m = new Matrix3d().set(rotation.mul(box.qx(), box.qy(), box.qz(), box.qw()).normalize());
            this.center = new Vec3(pose.x() + offset.x, pose.y() + offset.y, pose.z() + offset.z);
            // JOML's m00, m01, m02 form the first column, so these are the box's local X, Y and Z
            // axes in world space.
            this.axes = new Vec3[]{new Vec3(m.m00, m.m01, m.m02), new Vec3(m.m10, m.m11, m.m12), new Vec3(m.m20, m.m21, m.m22)};
            this.half = new double[]{box.width() * 0.5, box.height() * 0.5, box.depth() * 0.5};
        }

        /**
         * Half the length of this box's shadow on a unit axis.
         */
        private double radius(Vec3 axis) {
            return half[0] * Math.abs(axes[0].dot(axis)) + half[1] * Math.abs(axes[1].dot(axis)) + half[2] * Math.abs(axes[2].dot(axis));
        }

        /**
         * Candidate separating axis k: the world axes, this box's axes, then the nine cross
         * products of the two; null for a cross product of (nearly) parallel axes.
         */
        private Vec3 axis(int k) {
            if (k < 3) {
                return WORLD_AXES[k];
            }
            if (k < 6) {
                return axes[k - 3];
            }
            // k 6 to 14 pairs world axis (k - 6) / 3 with box axis (k - 6) % 3; k = 10 gives world
            // Y × box Y.
            Vec3 cross = WORLD_AXES[(k - 6) / 3].cross(axes[(k - 6) % 3]);
            double length = cross.length();
            return length < 1.0E-6 ? null : cross.scale(1.0 / length);
        }
    }
}
