/*
 * Exposes one multipart part's oriented hitbox as a collision shape for axis-by-axis movement
 * clipping. The parent structure is a single full cell stretched over the part's enclosing box,
 * which serves only as a coarse envelope. Each axis clip is instead computed by sweeping the
 * moving box against the part's actual pose. A box that already overlaps the part may still move
 * in the direction of its penetration along that axis.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;

import java.util.Optional;

import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_244;
import net.minecraft.class_245;

public final class GeoOrientedVoxelShape extends class_245 {
    private static final double CONTACT_BACKOFF = 1.0e-7;
    private static final double CONTACT_SKIN = 0.002;
    private final GeoMultipartPartState state;
    private final class_238 envelope;

    public GeoOrientedVoxelShape(GeoMultipartPartState state) {
        this(state, state.enclosingBox());
    }

    private GeoOrientedVoxelShape(GeoMultipartPartState state, class_238 envelope) {
        // The single cell spans exactly the envelope's minimum and maximum on each axis.
        super(fullCell(), new double[] {envelope.field_1323, envelope.field_1320},
                new double[] {envelope.field_1322, envelope.field_1325},
                new double[] {envelope.field_1321, envelope.field_1324});
        this.state = state;
        this.envelope = envelope;
    }

    public GeoMultipartPartState state() {
        return state;
    }

    /**
     * Returns how far the box may move along one axis before touching the part. Example: offset
     * 0.5 with a hit at time 0.6 gives 0.5 * (0.6 - 1e-7 / 0.5), just under 0.3, stopping short by
     * the backoff.
     */
    @Override
    public double method_1108(class_2350.class_2351 axis, class_238 collisionBox, double desiredOffset) {
        if (Math.abs(desiredOffset) < CONTACT_BACKOFF) return desiredOffset;
        if (!overlapsOnOtherAxes(axis, collisionBox, desiredOffset)) return desiredOffset;

        class_243 halfExtents = GeoMultipartCollisionSolver.halfExtentsOf(collisionBox);
        class_243 center = collisionBox.method_1005();
        class_243 movement = switch (axis) {
            case field_11048 -> new class_243(desiredOffset, 0.0, 0.0);
            case field_11052 -> new class_243(0.0, desiredOffset, 0.0);
            case field_11051 -> new class_243(0.0, 0.0, desiredOffset);
        };
        Optional<GeoMultipartSweepResult> hit = state.part().sweepAgainst(
                state.pose(), center,
                halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350,
                movement
        );
        if (hit.isEmpty()) return desiredOffset;
        // A hit at time zero or earlier means the box starts in contact, so a sufficiently deep
        // overlap is handled by the escape rule instead of being frozen in place.
        if (hit.get().time() <= 0.0) {
            Double stuckOffset = escapeOffsetIfStuck(axis, center, halfExtents, desiredOffset);
            if (stuckOffset != null) return stuckOffset;
        }
        double contactTime = Math.max(
                0.0,
                hit.get().time() - CONTACT_BACKOFF / Math.max(Math.abs(desiredOffset), 1.0e-9)
        );
        return desiredOffset * contactTime;
    }

    /**
     * Cheap rejection: a box whose swept extent misses the envelope cannot hit the part, so the
     * sweep is skipped.
     */
    private boolean overlapsOnOtherAxes(class_2350.class_2351 axis, class_238 collisionBox, double desiredOffset) {
        class_238 sweptBox = switch (axis) {
            case field_11048 -> collisionBox.method_1012(desiredOffset, 0.0, 0.0);
            case field_11052 -> collisionBox.method_1012(0.0, desiredOffset, 0.0);
            case field_11051 -> collisionBox.method_1012(0.0, 0.0, desiredOffset);
        };
        return sweptBox.method_994(envelope);
    }

    private Double escapeOffsetIfStuck(
            class_2350.class_2351 axis,
            class_243 center,
            class_243 halfExtents,
            double desiredOffset
    ) {
        class_243 penetration = state.part().computePenetration(
                state.pose(), center,
                halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350
        );
        // Penetration under 0.002 (squared 4e-6) returns null, leaving shallow contacts to normal
        // clipping.
        if (penetration.method_1027() <= 4.0e-6) return null;
        double penetrationOnAxis = switch (axis) {
            case field_11048 -> penetration.field_1352;
            case field_11052 -> penetration.field_1351;
            case field_11051 -> penetration.field_1350;
        };
        // Movement against the penetration component on this axis is stopped. Movement with it, or
        // along an axis with zero component, is allowed in full.
        if (penetrationOnAxis != 0.0
                && Math.signum(penetrationOnAxis) != Math.signum(desiredOffset)) {
            return 0.0;
        }
        return desiredOffset;
    }

    /**
     * A one-by-one-by-one structure with its only cell set, so the parent treats the whole
     * envelope as one filled cell.
     */
    private static class_244 fullCell() {
        class_244 cell = new class_244(1, 1, 1);
        cell.method_1049(0, 0, 0);
        return cell;
    }
}
