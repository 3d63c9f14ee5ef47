/*
 * Keeps a CPU mirror of fixed 112-byte instance records in native-order off-heap memory and sends
 * the changed ranges to a GPU storage buffer. Slots come first from a last-in-first-out free list,
 * then from the high-water mark. When the table is full, both buffers grow by half plus 256. Every
 * write marks its slot in a single dirty range from min to max, which flush uploads in one call
 * and then resets. Records hold older and newest transforms, so tick shifts newest into older
 * before storing new values.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.ChaosEngineGl;
import dev.fentanix.chaoslib.common.engine.ChaosEngineInstanceStorage;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

@ClientOnly
public final class ChaosEngineEntityTable implements ChaosEngineInstanceStorage {
    /**
     * Layout: bytes 0–8 hold the older block xyz, 12 the draw slot, 16–28 the older offset and
     * yaw, and 32–40 the newest block. Byte 44 holds flags, 48–60 the newest offset and yaw, and
     * 64, 68 and 72 the pose base, bucket count and bone count. Bytes 76–92 hold tint, light,
     * animation seconds, speed and radius, 96 the older pitch and 100 the newest. Bytes 104–111
     * are not written here.
     */
    public static final int RECORD_BYTES = 112;
    public static final int FLAG_ACTIVE = 1;
    private static final int NO_SLOT = -1;

    private final int bufferId;
    private ByteBuffer mirror;
    private int capacity;
    /**
     * The number of slots ever handed out since the last clear. It is reported as the scan count,
     * so freed slots below it are still scanned.
     */
    private int highWater;
    private int[] freeSlots;
    private int freeCount;
    private int dirtyMinSlot = NO_SLOT;
    private int dirtyMaxSlot = NO_SLOT;

    public ChaosEngineEntityTable(int initialCapacity) {
        // The capacity never starts below 256 records.
        this.capacity = Math.max(256, initialCapacity);
        this.mirror = MemoryUtil.memAlloc(this.capacity * RECORD_BYTES).order(ByteOrder.nativeOrder());
        // Zeroing leaves unused records with flags 0, so they are inactive.
        MemoryUtil.memSet(this.mirror, 0);
        this.freeSlots = new int[64];
        this.bufferId = ChaosEngineGl.createStorageBuffer(
                (long) this.capacity * RECORD_BYTES,
                ChaosEngineGl.BufferUsage.DYNAMIC);
    }

    @Override
    public int getBufferId() {
        return this.bufferId;
    }

    @Override
    public int getScanCount() {
        return this.highWater;
    }

    public int getCapacity() {
        return this.capacity;
    }

    @Override
    public int allocate() {
        // The most recently freed slot is reused first.
        if (this.freeCount > 0) return this.freeSlots[--this.freeCount];
        // Growth example: a capacity of 256 becomes 256 + 128 + 256 = 640.
        if (this.highWater == this.capacity) this.grow(this.capacity + (this.capacity >> 1) + 256);
        return this.highWater++;
    }

    @Override
    public void free(int slot) {
        if (slot < 0 || slot >= this.highWater) return;
        final int base = slot * RECORD_BYTES;
        // Zeroing the whole record clears FLAG_ACTIVE, so after flush the GPU sees the slot as
        // inactive. The high-water mark does not shrink.
        for (int i = 0; i < RECORD_BYTES; i += 4) this.mirror.putInt(base + i, 0);
        this.markDirty(slot);
        if (this.freeCount == this.freeSlots.length) {
            final int[] grown = new int[this.freeSlots.length * 2];
            System.arraycopy(this.freeSlots, 0, grown, 0, this.freeSlots.length);
            this.freeSlots = grown;
        }
        this.freeSlots[this.freeCount++] = slot;
    }

    public void write(int slot, int x, int y, int z, float offsetX, float offsetY, float offsetZ,
                      float yaw, float pitch, int drawSlot, int poseBase, int bucketCount,
                      int boneCount, int tintArgb, int packedLight, float animationSeconds,
                      float animationSpeed, float boundingRadius) {
        final int base = slot * RECORD_BYTES;
        final ByteBuffer b = this.mirror;
        b.putInt(base, x);
        b.putInt(base + 4, y);
        b.putInt(base + 8, z);
        // Both the older and newest fields get the same values, so a new record starts with no
        // difference between them.
        b.putInt(base + 12, drawSlot);
        b.putFloat(base + 16, offsetX);
        b.putFloat(base + 20, offsetY);
        b.putFloat(base + 24, offsetZ);
        b.putFloat(base + 28, yaw);
        b.putInt(base + 32, x);
        b.putInt(base + 36, y);
        b.putInt(base + 40, z);
        b.putInt(base + 44, FLAG_ACTIVE);
        b.putFloat(base + 48, offsetX);
        b.putFloat(base + 52, offsetY);
        b.putFloat(base + 56, offsetZ);
        b.putFloat(base + 60, yaw);
        b.putInt(base + 64, poseBase);
        b.putInt(base + 68, bucketCount);
        b.putInt(base + 72, boneCount);
        b.putInt(base + 76, tintArgb);
        b.putInt(base + 80, packedLight);
        b.putFloat(base + 84, animationSeconds);
        b.putFloat(base + 88, animationSpeed);
        b.putFloat(base + 92, boundingRadius);
        b.putFloat(base + 96, pitch);
        b.putFloat(base + 100, pitch);
        this.markDirty(slot);
    }

    public void tick(int slot, int x, int y, int z, float offsetX, float offsetY, float offsetZ,
                     float yaw, float pitch) {
        final int base = slot * RECORD_BYTES;
        final ByteBuffer b = this.mirror;
        // Newest block, offset and yaw move into the older fields before the new ones are stored.
        b.putInt(base, b.getInt(base + 32));
        b.putInt(base + 4, b.getInt(base + 36));
        b.putInt(base + 8, b.getInt(base + 40));
        b.putFloat(base + 16, b.getFloat(base + 48));
        b.putFloat(base + 20, b.getFloat(base + 52));
        b.putFloat(base + 24, b.getFloat(base + 56));
        b.putFloat(base + 28, b.getFloat(base + 60));
        b.putInt(base + 32, x);
        b.putInt(base + 36, y);
        b.putInt(base + 40, z);
        b.putFloat(base + 48, offsetX);
        b.putFloat(base + 52, offsetY);
        b.putFloat(base + 56, offsetZ);
        b.putFloat(base + 60, yaw);
        // Pitch is shifted the same way, from 100 into 96.
        b.putFloat(base + 96, b.getFloat(base + 100));
        b.putFloat(base + 100, pitch);
        this.markDirty(slot);
    }

    @Override
    public void writePackedLight(int slot, int packedLight) {
        // There is no bounds check, so the slot must already be allocated.
        this.mirror.putInt((slot * RECORD_BYTES) + 80, packedLight);
        this.markDirty(slot);
    }

    public void writeAnimationPhase(int slot, float animationSeconds, float animationSpeed) {
        final int base = slot * RECORD_BYTES;
        this.mirror.putFloat(base + 84, animationSeconds);
        this.mirror.putFloat(base + 88, animationSpeed);
        this.markDirty(slot);
    }

    public void writePoseSlot(int slot, int poseBase, int bucketCount, int boneCount) {
        final int base = slot * RECORD_BYTES;
        this.mirror.putInt(base + 64, poseBase);
        this.mirror.putInt(base + 68, bucketCount);
        this.mirror.putInt(base + 72, boneCount);
        this.markDirty(slot);
    }

    private void markDirty(int slot) {
        // Example: marking 5, then 2, then 9 gives the range 2..9, and flush uploads all 8
        // records, including the untouched 3, 4 and 6–8.
        if (this.dirtyMinSlot == NO_SLOT || slot < this.dirtyMinSlot) this.dirtyMinSlot = slot;
        if (slot > this.dirtyMaxSlot) this.dirtyMaxSlot = slot;
    }

    @Override
    public boolean flush() {
        if (this.dirtyMinSlot == NO_SLOT) return false;
        final int first = this.dirtyMinSlot;
        // The end is clamped to the last valid slot, and an empty clamped range returns false.
        final int last = Math.min(this.dirtyMaxSlot, this.capacity - 1);
        // The range is reset before uploading, so writes made afterwards start a fresh range.
        this.dirtyMinSlot = NO_SLOT;
        this.dirtyMaxSlot = NO_SLOT;
        if (last < first) return false;

        final int offset = first * RECORD_BYTES;
        final int length = (last - first + 1) * RECORD_BYTES;
        // A duplicate lets position and limit mark the upload range without moving the mirror's
        // own cursor.
        final ByteBuffer slice = this.mirror.duplicate().order(ByteOrder.nativeOrder());
        slice.position(offset).limit(offset + length);
        ChaosEngineGl.uploadStorageRange(this.bufferId, offset, slice);
        return true;
    }

    private void grow(int requiredCapacity) {
        final int newCapacity = Math.max(requiredCapacity, this.capacity + (this.capacity >> 1) + 256);
        final ByteBuffer grown = MemoryUtil.memAlloc(newCapacity * RECORD_BYTES).order(ByteOrder.nativeOrder());
        MemoryUtil.memSet(grown, 0);
        final ByteBuffer copy = this.mirror.duplicate().order(ByteOrder.nativeOrder());
        // Only the first highWater records are copied, and the rest of the new buffer stays
        // zeroed.
        copy.position(0).limit(this.highWater * RECORD_BYTES);
        grown.put(copy);
        // Resets the position so absolute indexing starts from zero again.
        grown.clear();
        MemoryUtil.memFree(this.mirror);
        this.mirror = grown;
        // The GPU buffer is resized while keeping its first highWater records.
        ChaosEngineGl.growStorageBuffer(this.bufferId,
                (long) newCapacity * RECORD_BYTES,
                (long) this.highWater * RECORD_BYTES,
                ChaosEngineGl.BufferUsage.DYNAMIC);
        this.capacity = newCapacity;
    }

    @Override
    public void clear() {
        // No dirty range is marked, so the GPU buffer keeps its old bytes until slots are written
        // again, but the scan count drops to 0.
        MemoryUtil.memSet(this.mirror, 0);
        this.highWater = 0;
        this.freeCount = 0;
        this.dirtyMinSlot = NO_SLOT;
        this.dirtyMaxSlot = NO_SLOT;
    }

    @Override
    public void close() {
        ChaosEngineGl.deleteBuffer(this.bufferId);
        // The null check means the mirror memory is released only once.
        if (this.mirror != null) {
            MemoryUtil.memFree(this.mirror);
            this.mirror = null;
        }
        this.capacity = 0;
        this.highWater = 0;
        this.freeCount = 0;
    }
}
