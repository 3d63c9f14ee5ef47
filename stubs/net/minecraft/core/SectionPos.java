// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.core;

/** A 16x16x16 section of the world, packed into a long as x (22 bits), z (22 bits) and y (20 bits). */
public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }

    public static long asLong(int sectionX, int sectionY, int sectionZ) {
        return ((sectionX & 0x3FFFFFL) << 42) | (sectionY & 0xFFFFFL) | ((sectionZ & 0x3FFFFFL) << 20);
    }

    /** The key of the section that contains the block at {@code pos}. */
    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }
}
