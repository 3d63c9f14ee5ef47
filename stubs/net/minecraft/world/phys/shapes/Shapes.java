// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the collision maths is real.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {
    }

    /** The full cube. */
    public static VoxelShape block() {
        return box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** A box-shaped voxel shape. */
    public static VoxelShape create(AABB box) {
        BitSetDiscreteVoxelShape cell = new BitSetDiscreteVoxelShape(1, 1, 1);
        cell.fill(0, 0, 0);
        return new ArrayVoxelShape(cell, new double[] {box.minX, box.maxX}, new double[] {box.minY, box.maxY}, new double[] {box.minZ, box.maxZ});
    }

    /** How far {@code box} may move along {@code axis}, up to {@code offset}, through all the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double offset) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(offset) < 1.0E-7) return 0.0;
            offset = shape.collide(axis, box, offset);
        }
        return offset;
    }
}
