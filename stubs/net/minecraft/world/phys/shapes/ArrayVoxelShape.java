// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the collision maths is real.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** A voxel shape with explicit cell boundaries on each axis. */
public class ArrayVoxelShape extends VoxelShape {
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;

    public ArrayVoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) {
        super(shape);
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    @Override
    protected double get(Direction.Axis axis, int index) {
        return switch (axis) {
            case X -> xs[index];
            case Y -> ys[index];
            case Z -> zs[index];
        };
    }
}
