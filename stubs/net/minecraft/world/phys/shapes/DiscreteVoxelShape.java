// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the collision maths is real.
package net.minecraft.world.phys.shapes;

/** Which cells of a grid are filled. */
public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    public abstract void fill(int x, int y, int z);
}
