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
 * Collision shape for one GeckoLib part.
 *
 * The underlying array contains a single full cell spanning the part's
 * enclosing box, which serves as a cheap envelope. {@link #m_83259_} sweeps the
 * colliding box against the part's oriented geometry along the movement axis
 * and returns how far it may move.
 */
public final class GeoOrientedVoxelShape extends ArrayVoxelShape {
    /** Keeps a validated contact slightly outside an oriented convex patch. */
    private static final double CONTACT_BACKOFF = 1.0E-7D;
    /** Contact skin width; its square is the smallest penetration treated as stuck. */
    private static final double CONTACT_SKIN = 0.002D;

    private final GeoMultipartPartState state;
    private final AABB envelope;

    public GeoOrientedVoxelShape(final GeoMultipartPartState state) {
        this(state, state.enclosingBox());
    }

    private GeoOrientedVoxelShape(final GeoMultipartPartState state, final AABB envelope) {
        super(
            fullCell(),
            new double[]{envelope.f_82288_, envelope.f_82291_},
            new double[]{envelope.f_82289_, envelope.f_82292_},
            new double[]{envelope.f_82290_, envelope.f_82293_}
        );
        this.state = state;
        this.envelope = envelope;
    }

    public GeoMultipartPartState state() {
        return state;
    }

    /**
     * How far collisionBox may move along axis, never past desiredOffset. Offsets under
     * CONTACT_BACKOFF, and boxes whose swept path misses the envelope, pass unchanged.
     */
    @Override
    public double m_83259_(
        final Direction.Axis axis,
        final AABB collisionBox,
        final double desiredOffset
    ) {
        if (Math.abs(desiredOffset) < CONTACT_BACKOFF) return desiredOffset;
        if (!overlapsOnOtherAxes(axis, collisionBox, desiredOffset)) return desiredOffset;

        final Vec3 halfExtents = GeoMultipartCollisionSolver.halfExtentsOf(collisionBox);
        final Vec3 center = collisionBox.m_82399_();
        final Vec3 movement = switch (axis) {
            case X -> new Vec3(desiredOffset, 0.0D, 0.0D);
            case Y -> new Vec3(0.0D, desiredOffset, 0.0D);
            case Z -> new Vec3(0.0D, 0.0D, desiredOffset);
        };

        final Optional<GeoMultipartSweepResult> hit = this.state.part().sweepAgainst(
            this.state.pose(),
            center,
            halfExtents.f_82479_,
            halfExtents.f_82480_,
            halfExtents.f_82481_,
            movement
        );
        if (hit.isEmpty()) return desiredOffset;
        if (hit.get().time() <= 0.0D) {
            // Already touching at the start: allow moving out, but not further in.
            final Double escape = escapeOffsetIfStuck(axis, center, halfExtents, desiredOffset);
            if (escape != null) return escape;
        }
        // Stops CONTACT_BACKOFF short of the hit, expressed as a fraction of the offset. The 1e-9
        // floor avoids division by zero. Example: offset 0.5 and hit time 0.4 give 0.5 × (0.4 −
        // 2e-7).
        final double backoffFraction = CONTACT_BACKOFF / Math.max(Math.abs(desiredOffset), 1.0E-9D);
        return desiredOffset * Math.max(0.0D, hit.get().time() - backoffFraction);
    }

    /**
     * Whether the box, stretched along the movement axis, touches the envelope. If not, this part
     * cannot stop it.
     */
    private boolean overlapsOnOtherAxes(
        final Direction.Axis movementAxis,
        final AABB collisionBox,
        final double desiredOffset
    ) {
        final AABB sweptBox = switch (movementAxis) {
            case X -> collisionBox.m_82363_(desiredOffset, 0.0D, 0.0D);
            case Y -> collisionBox.m_82363_(0.0D, desiredOffset, 0.0D);
            case Z -> collisionBox.m_82363_(0.0D, 0.0D, desiredOffset);
        };
        return sweptBox.m_82381_(this.envelope);
    }

    /**
     * Null when penetration is within the contact skin, so the normal sweep result applies.
     * Otherwise returns 0 or the full offset.
     */
    private Double escapeOffsetIfStuck(
        final Direction.Axis axis,
        final Vec3 center,
        final Vec3 halfExtents,
        final double desiredOffset
    ) {
        final Vec3 separation = this.state.part().computePenetration(
            this.state.pose(),
            center,
            halfExtents.f_82479_,
            halfExtents.f_82480_,
            halfExtents.f_82481_
        );
        // Squared contact skin.
        if (separation.m_82556_() <= 4.0E-6D) return null;

        final double primarySeparation = switch (axis) {
            case X -> separation.f_82479_;
            case Y -> separation.f_82480_;
            case Z -> separation.f_82481_;
        };
        // Moving against the separation direction on this axis would go deeper
        // into the part, so block it; otherwise allow the full offset.
        if (primarySeparation != 0.0D
            && Math.signum(primarySeparation) != Math.signum(desiredOffset)) {
            return 0.0D;
        }
        return desiredOffset;
    }

    /**
     * A 1×1×1 discrete shape with its only cell filled, so the base shape spans exactly the
     * envelope.
     */
    private static BitSetDiscreteVoxelShape fullCell() {
        final BitSetDiscreteVoxelShape cell = new BitSetDiscreteVoxelShape(1, 1, 1);
        cell.m_142703_(0, 0, 0);
        return cell;
    }
}
