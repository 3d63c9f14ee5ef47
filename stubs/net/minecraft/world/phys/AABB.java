// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the box maths is real.
package net.minecraft.world.phys;

import java.util.Optional;

/** An immutable axis-aligned box. */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 delta) {
        return move(delta.x, delta.y, delta.z);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB deflate(double amount) {
        return inflate(-amount);
    }

    /** Grows the box in the direction of each component. */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public AABB expandTowards(Vec3 delta) {
        return expandTowards(delta.x, delta.y, delta.z);
    }

    /** The smallest box holding both. */
    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    /** Whether the interiors overlap; boxes that only touch do not. */
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    /** Where the segment from {@code from} to {@code to} first enters the box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] t = {1.0};
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        boolean hit = clipFace(t, dx, dy, dz, from.x, from.y, from.z, minX, maxX, minY, maxY, minZ, maxZ)
                | clipFace(t, dy, dz, dx, from.y, from.z, from.x, minY, maxY, minZ, maxZ, minX, maxX)
                | clipFace(t, dz, dx, dy, from.z, from.x, from.y, minZ, maxZ, minX, maxX, minY, maxY);
        return hit ? Optional.of(new Vec3(from.x + dx * t[0], from.y + dy * t[0], from.z + dz * t[0])) : Optional.empty();
    }

    // Tests the two faces across axis a (entered against the direction of travel); b and c are the other axes.
    private static boolean clipFace(double[] t, double da, double db, double dc, double a, double b, double c,
                                    double minA, double maxA, double minB, double maxB, double minC, double maxC) {
        if (Math.abs(da) < 1.0E-7) return false;
        double face = da > 0 ? minA : maxA;
        double hitT = (face - a) / da;
        if (hitT <= 0.0 || hitT >= t[0]) return false;
        double hb = b + db * hitT;
        double hc = c + dc * hitT;
        if (hb < minB - 1.0E-7 || hb > maxB + 1.0E-7 || hc < minC - 1.0E-7 || hc > maxC + 1.0E-7) return false;
        t[0] = hitT;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB other && Double.compare(other.minX, minX) == 0 && Double.compare(other.minY, minY) == 0 && Double.compare(other.minZ, minZ) == 0
                && Double.compare(other.maxX, maxX) == 0 && Double.compare(other.maxY, maxY) == 0 && Double.compare(other.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {minX, minY, minZ, maxX, maxY, maxZ});
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
