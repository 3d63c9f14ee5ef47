/*
 * Holds a step-height rule and turns it into blocks on request; the compact constructor rejects a
 * null mode and a negative, NaN or infinite value, so resolve never sees them.
 */
package dev.fentanix.chaoslib.common.api.multipart;

/**
 * Step-height policy for multipart movement.
 */
public record GeoMultipartStepHeight(Mode mode, double value) {
    private static final double VOXELS_PER_BLOCK = 16.0;
    private static final GeoMultipartStepHeight VANILLA = new GeoMultipartStepHeight(Mode.VANILLA, 0.0);

    public GeoMultipartStepHeight {
        if (mode == null) {
            throw new IllegalArgumentException("Multipart step height mode cannot be null");
        }
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException("Multipart step height value must be finite and non-negative");
        }
    }

    public static GeoMultipartStepHeight vanilla() {
        return VANILLA;
    }

    public static GeoMultipartStepHeight hitboxPercent(double percent) {
        return new GeoMultipartStepHeight(Mode.HITBOX_PERCENT, percent);
    }

    public static GeoMultipartStepHeight voxels(double voxels) {
        return new GeoMultipartStepHeight(Mode.VOXELS, voxels);
    }

    public double resolve(double vanillaStepHeight, double hitboxHeight) {
        return switch (mode) {
            // The stored value is ignored here, and the caller's vanilla height is clamped at
            // zero.
            case VANILLA -> Math.max(0.0, vanillaStepHeight);
            // Value is a percent of hitbox height: 50 with a 2.0-high box gives 1.0, and a
            // negative height counts as zero.
            case HITBOX_PERCENT -> Math.max(0.0, hitboxHeight) * value / 100.0;
            // Sixteen voxels make one block, so 8 voxels resolve to 0.5.
            case VOXELS -> value / VOXELS_PER_BLOCK;
        };
    }

    public enum Mode {
        VANILLA,
        HITBOX_PERCENT,
        VOXELS
    }
}
