/*
 * Presents one part state to vanilla collision as a voxel shape whose single filled cell is the
 * state's enclosing box, taken once at construction. Overlap queries therefore see only that box.
 * Per-axis collision sweeps the moving box against the part's current pose and shortens the offset
 * to stop just short of contact. A box that already overlaps the part may move along its
 * penetration direction but not against it.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;

/**
 * Voxel shape for one multipart part state. It is a single full cell spanning the part's
 * enclosing box, so vanilla's broad-phase checks see that box, while the one-axis collision
 * offset is computed by sweeping the entity's box against the oriented part itself.
 */
public final class GeoOrientedVoxelShape extends ArrayVoxelShape {
    /**
     * Gap kept before contact, converted into a fraction of the requested offset. Offsets smaller
     * than this pass through unchanged.
     */
    private static final double CONTACT_BACKOFF = 1.0E-7D;
    private static final double CONTACT_SKIN = 0.002D;

    private final GeoMultipartPartState state;
    /**
     * Box captured at construction and used for the quick overlap test before any sweep.
     */
    private final AABB envelope;

    public GeoOrientedVoxelShape(GeoMultipartPartState state) {
        this(state, state.enclosingBox());
    }

    private GeoOrientedVoxelShape(GeoMultipartPartState state, AABB envelope) {
        // Each coordinate pair bounds the single cell on one axis, so the filled cell spans
        // exactly the envelope.
        super(
                fullCell(),
                new double[]{envelope.minX, envelope.maxX},
                new double[]{envelope.minY, envelope.maxY},
                new double[]{envelope.minZ, envelope.maxZ}
        );
        this.state = state;
        this.envelope = envelope;
    }

    public GeoMultipartPartState state() {
        return state;
    }

    @Override
    public double collide(Direction.Axis axis, AABB collisionBox, double desiredOffset) {
        // Tiny offsets, and swept boxes that miss the envelope, are returned unchanged without a
        // sweep.
        if (Math.abs(desiredOffset) < CONTACT_BACKOFF || !overlapsOnOtherAxes(axis, collisionBox, desiredOffset)) {
            return desiredOffset;
        }

        Vec3 halfExtents = GeoMultipartCollisionSolver.halfExtentsOf(collisionBox);
        Vec3 center = collisionBox.getCenter();
        // The sweep moves only along the queried axis.
        Vec3 movement = switch (axis) {
            case X -> new Vec3(desiredOffset, 0.0D, 0.0D);
            case Y -> new Vec3(0.0D, desiredOffset, 0.0D);
            case Z -> new Vec3(0.0D, 0.0D, desiredOffset);
        };

        Optional<GeoMultipartSweepResult> hit = state.part().sweepAgainst(
                state.pose(),
                center,
                halfExtents.x,
                halfExtents.y,
                halfExtents.z,
                movement
        );
        if (hit.isEmpty()) {
            return desiredOffset;
        }

        // A hit at time zero or earlier means the box starts touching or inside the part. The
        // escape rule then returns either the full offset or zero.
        if (hit.get().time() <= 0.0D) {
            Double stuckOffset = escapeOffsetIfStuck(axis, center, halfExtents, desiredOffset);
            if (stuckOffset != null) {
                return stuckOffset;
            }
        }

        // Example: an offset of 0.4 hit at time 0.5 backs off by 1e-7 / 0.4 = 2.5e-7 of the
        // offset, returning about 0.1999999. The contact time never goes below zero.
        double contactTime = Math.max(0.0D, hit.get().time() - CONTACT_BACKOFF / Math.max(Math.abs(desiredOffset), 1.0E-9D));
        return desiredOffset * contactTime;
    }

    private boolean overlapsOnOtherAxes(Direction.Axis axis, AABB collisionBox, double desiredOffset) {
        // expandTowards stretches the box to cover both its start and its end along the axis.
        AABB sweptBox = switch (axis) {
            case X -> collisionBox.expandTowards(desiredOffset, 0.0D, 0.0D);
            case Y -> collisionBox.expandTowards(0.0D, desiredOffset, 0.0D);
            case Z -> collisionBox.expandTowards(0.0D, 0.0D, desiredOffset);
        };
        return sweptBox.intersects(envelope);
    }

    /**
     * For a box that already overlaps the part, allows movement along the penetration
     * direction and blocks movement against it. Returns null when the overlap is negligible.
     */
    private Double escapeOffsetIfStuck(Direction.Axis axis, Vec3 center, Vec3 halfExtents, double desiredOffset) {
        Vec3 penetration = state.part().computePenetration(
                state.pose(),
                center,
                halfExtents.x,
                halfExtents.y,
                halfExtents.z
        );
        // A penetration shorter than 0.002 (squared 4e-6) counts as negligible, and the normal
        // contact clamp applies instead.
        if (penetration.lengthSqr() <= 4.0E-6D) {
            return null;
        }

        double penetrationOnAxis = switch (axis) {
            case X -> penetration.x;
            case Y -> penetration.y;
            case Z -> penetration.z;
        };
        // Example: a penetration of +0.1 on this axis blocks an offset of -0.2 by returning 0 and
        // allows +0.2. A zero penetration on the axis allows either direction.
        if (penetrationOnAxis != 0.0D && Math.signum(penetrationOnAxis) != Math.signum(desiredOffset)) {
            return 0.0D;
        }
        return desiredOffset;
    }

    /**
     * A 1x1x1 discrete shape with its only cell set, giving one solid cell.
     */
    private static BitSetDiscreteVoxelShape fullCell() {
        BitSetDiscreteVoxelShape cell = new BitSetDiscreteVoxelShape(1, 1, 1);
        cell.fill(0, 0, 0);
        return cell;
    }
}
