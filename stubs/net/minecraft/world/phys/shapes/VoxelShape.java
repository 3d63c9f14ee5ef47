// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the collision maths is real.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A collision shape: the filled cells of a grid whose cell boundaries lie at given coordinates. */
public abstract class VoxelShape {
    private static final double EPSILON = 1.0E-7;

    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    /** The {@code index}-th cell boundary along {@code axis}. */
    protected abstract double get(Direction.Axis axis, int index);

    public List<AABB> toAabbs() {
        List<AABB> boxes = new ArrayList<>();
        for (int x = 0; x < shape.xSize; x++) {
            for (int y = 0; y < shape.ySize; y++) {
                for (int z = 0; z < shape.zSize; z++) {
                    if (shape.isFull(x, y, z)) {
                        boxes.add(new AABB(get(Direction.Axis.X, x), get(Direction.Axis.Y, y), get(Direction.Axis.Z, z),
                                get(Direction.Axis.X, x + 1), get(Direction.Axis.Y, y + 1), get(Direction.Axis.Z, z + 1)));
                    }
                }
            }
        }
        return boxes;
    }

    public boolean isEmpty() {
        return toAabbs().isEmpty();
    }

    /**
     * How far {@code box} may move along {@code axis}, up to {@code offset}, before it touches this shape. Only cells
     * overlapping the box on the other two axes can stop it.
     */
    public double collide(Direction.Axis axis, AABB box, double offset) {
        for (AABB cell : toAabbs()) {
            if (Math.abs(offset) < EPSILON) return 0.0;
            boolean overlapsX = axis == Direction.Axis.X || (cell.maxX - EPSILON > box.minX && cell.minX + EPSILON < box.maxX);
            boolean overlapsY = axis == Direction.Axis.Y || (cell.maxY - EPSILON > box.minY && cell.minY + EPSILON < box.maxY);
            boolean overlapsZ = axis == Direction.Axis.Z || (cell.maxZ - EPSILON > box.minZ && cell.minZ + EPSILON < box.maxZ);
            if (!overlapsX || !overlapsY || !overlapsZ) continue;
            double boxMin = axis.choose(box.minX, box.minY, box.minZ);
            double boxMax = axis.choose(box.maxX, box.maxY, box.maxZ);
            double cellMin = axis.choose(cell.minX, cell.minY, cell.minZ);
            double cellMax = axis.choose(cell.maxX, cell.maxY, cell.maxZ);
            if (offset > 0.0 && boxMax <= cellMin + EPSILON) {
                offset = Math.min(offset, cellMin - boxMax);
            } else if (offset < 0.0 && boxMin >= cellMax - EPSILON) {
                offset = Math.max(offset, cellMax - boxMin);
            }
        }
        return offset;
    }
}
