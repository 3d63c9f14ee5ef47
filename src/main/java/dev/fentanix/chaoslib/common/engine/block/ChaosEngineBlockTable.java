/*
 * Stores fixed 80-byte instance records in a native-memory mirror that is copied to a GPU storage
 * buffer. Slots come first from a stack of freed slots and then from a high-water mark. Freeing a
 * slot zeroes its record, so its active flag is cleared. Writes touch only the mirror and widen
 * one inclusive dirty slot range, and flush uploads that range in a single call. retrigger
 * rewrites a triggered record's start time, start cycle and target, so a reversed animation
 * continues from the cycle it had reached.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.engine.ChaosEngineGl;
import dev.fentanix.chaoslib.common.engine.ChaosEngineInstanceStorage;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

@ClientOnly
public final class ChaosEngineBlockTable implements ChaosEngineInstanceStorage {
    /**
     * Record words by byte offset: 0 to 8 block xyz, 12 draw slot, 16 to 24 offset xyz, 28 radius,
     * 32 pose base, 36 bucket count, 40 bone count, 44 phase or trigger time, 48 tint, 52 light,
     * 56 flags, 60 speed, 64 and 68 face light, 72 start cycle, 76 zero.
     */
    public static final int RECORD_BYTES = 80;
    public static final int FLAG_ACTIVE = 1;
    public static final int FLAG_ANIM_TRIGGERED = 1 << 9;
    public static final int FLAG_ANIM_TARGET_OPEN = 1 << 10;

    private static final int NO_SLOT = -1;

    private final int bufferId;
    private ByteBuffer mirror;
    private int capacity;
    /**
     * Number of slots handed out since the last clear, and the scan count. Freed slots below it
     * stay in range, but because they are zeroed their flags read as inactive.
     */
    private int highWater;

    /**
     * LIFO stack of freed slots, with freeCount entries in use.
     */
    private int[] freeSlots;
    private int freeCount;

    /**
     * Inclusive range of slots changed since the last flush; NO_SLOT means nothing is pending.
     */
    private int dirtyMinSlot = NO_SLOT;
    private int dirtyMaxSlot = NO_SLOT;

    public ChaosEngineBlockTable(int initialCapacity) {
        // Capacity is at least 256 records, so an initial request of 100 still allocates 256.
        this.capacity = Math.max(256, initialCapacity);
        this.mirror = MemoryUtil.memAlloc(this.capacity * RECORD_BYTES).order(ByteOrder.nativeOrder());
        // Zeroed so that slots never written read as inactive on the GPU.
        MemoryUtil.memSet(this.mirror, 0);
        this.freeSlots = new int[64];
        this.bufferId = ChaosEngineGl.createStorageBuffer((long) this.capacity * RECORD_BYTES,
                ChaosEngineGl.BufferUsage.DYNAMIC);
    }

    @Override
    public int getBufferId() {
        return bufferId;
    }

    @Override
    public int getScanCount() {
        return highWater;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public int allocate() {
        if (freeCount > 0) {
            return freeSlots[--freeCount];
        }
        if (highWater == capacity) {
            // Grows by half plus 256 when full. Example: 256 becomes 256 + 128 + 256 = 640.
            grow(capacity + (capacity >> 1) + 256);
        }
        return highWater++;
    }

    @Override
    public void free(int slot) {
        if (slot < 0 || slot >= highWater) {
            return;
        }
        // The whole record is zeroed, including the flags word, so after the next flush the GPU
        // sees the slot as inactive.
        int base = slot * RECORD_BYTES;
        for (int offset = 0; offset < RECORD_BYTES; offset += Integer.BYTES) {
            mirror.putInt(base + offset, 0);
        }
        markDirty(slot);
        // The free stack doubles when full, for example from 64 to 128 entries.
        if (freeCount == freeSlots.length) {
            int[] next = new int[freeSlots.length * 2];
            System.arraycopy(freeSlots, 0, next, 0, freeSlots.length);
            freeSlots = next;
        }
        freeSlots[freeCount++] = slot;
    }

    public void write(int slot,
                      int blockX, int blockY, int blockZ, int drawSlot,
                      float offsetX, float offsetY, float offsetZ,
                      float radius, int poseBase, int bucketCount, int boneCount,
                      float phase, float animSpeed, int tint, int packedLight,
                      int flags, int faceLightWordA, int faceLightWordB,
                      float startCycle) {
        // No bounds check here; every word is overwritten, offset 76 is set to zero, and the slot
        // is marked dirty.
        int base = slot * RECORD_BYTES;
        ByteBuffer buffer = mirror;
        buffer.putInt(base, blockX);
        buffer.putInt(base + 4, blockY);
        buffer.putInt(base + 8, blockZ);
        buffer.putInt(base + 12, drawSlot);
        buffer.putFloat(base + 16, offsetX);
        buffer.putFloat(base + 20, offsetY);
        buffer.putFloat(base + 24, offsetZ);
        buffer.putFloat(base + 28, radius);
        buffer.putInt(base + 32, poseBase);
        buffer.putInt(base + 36, bucketCount);
        buffer.putInt(base + 40, boneCount);
        buffer.putFloat(base + 44, phase);
        buffer.putInt(base + 48, tint);
        buffer.putInt(base + 52, packedLight);
        buffer.putInt(base + 56, flags);
        buffer.putFloat(base + 60, animSpeed);
        buffer.putInt(base + 64, faceLightWordA);
        buffer.putInt(base + 68, faceLightWordB);
        buffer.putFloat(base + 72, startCycle);
        buffer.putInt(base + 76, 0);
        markDirty(slot);
    }

    public void retrigger(int slot, float currentSeconds, boolean targetOpen) {
        if (slot < 0 || slot >= highWater) {
            return;
        }
        int base = slot * RECORD_BYTES;
        int flags = mirror.getInt(base + 56);
        // Only active records that were created as triggered can be retriggered.
        if ((flags & FLAG_ACTIVE) == 0 || (flags & FLAG_ANIM_TRIGGERED) == 0) {
            return;
        }

        // For triggered records, the phase word holds the time at which the current transition
        // started.
        float triggerSeconds = mirror.getFloat(base + 44);
        float speed = mirror.getFloat(base + 60);
        float startCycle = mirror.getFloat(base + 72);
        float previousTarget = (flags & FLAG_ANIM_TARGET_OPEN) != 0 ? 1.0f : 0.0f;
        // Example: start cycle 0, previous target 1, started at 10.0 s, now 10.25 s, speed 2 gives
        // progress 0.5, so the cycle is 0.5. That becomes the new start cycle with a start time of
        // now.
        float currentCycle = interpolateTriggeredCycle(
                startCycle, previousTarget, triggerSeconds, currentSeconds, speed);

        if (targetOpen) {
            flags |= FLAG_ANIM_TARGET_OPEN;
        } else {
            flags &= ~FLAG_ANIM_TARGET_OPEN;
        }
        mirror.putFloat(base + 44, currentSeconds);
        mirror.putInt(base + 56, flags);
        mirror.putFloat(base + 72, currentCycle);
        markDirty(slot);
    }

    static float interpolateTriggeredCycle(float startCycle, float targetCycle,
                                           float startSeconds, float currentSeconds, float speed) {
        // Progress is clamped to 0..1, so a time before the start holds startCycle, and speed 0
        // never leaves startCycle.
        float progress = Math.max(0.0f, Math.min(1.0f, (currentSeconds - startSeconds) * speed));
        return startCycle + (targetCycle - startCycle) * progress;
    }

    @Override
    public void writePackedLight(int slot, int packedLight) {
        // Rewrites only the light word at offset 52.
        mirror.putInt((slot * RECORD_BYTES) + 52, packedLight);
        markDirty(slot);
    }

    /**
     * Widens the range to cover the slot. Writing slots 3 and 9 gives 3..9, so the untouched
     * records between them are uploaded too.
     */
    private void markDirty(int slot) {
        if (dirtyMinSlot == NO_SLOT || slot < dirtyMinSlot) {
            dirtyMinSlot = slot;
        }
        if (slot > dirtyMaxSlot) {
            dirtyMaxSlot = slot;
        }
    }

    @Override
    public boolean flush() {
        // Nothing is pending, so nothing is uploaded.
        if (dirtyMinSlot == NO_SLOT) {
            return false;
        }
        int firstSlot = dirtyMinSlot;
        // The range is cleared before the upload. If clamping to capacity leaves it empty, false
        // is returned.
        int lastSlot = Math.min(dirtyMaxSlot, capacity - 1);
        dirtyMinSlot = NO_SLOT;
        dirtyMaxSlot = NO_SLOT;
        if (lastSlot < firstSlot) {
            return false;
        }

        // Example: slots 3..9 give offset 240 and length 7 * 80 = 560 bytes.
        int offset = firstSlot * RECORD_BYTES;
        int length = ((lastSlot - firstSlot) + 1) * RECORD_BYTES;
        // A duplicate is used so that setting position and limit leaves the mirror's own position
        // and limit untouched.
        ByteBuffer slice = mirror.duplicate().order(ByteOrder.nativeOrder());
        slice.position(offset).limit(offset + length);
        ChaosEngineGl.uploadStorageRange(bufferId, offset, slice);
        return true;
    }

    private void grow(int minimumCapacity) {
        // allocate passes this same formula, so the two values agree when growth comes from
        // allocate.
        int newCapacity = Math.max(minimumCapacity, capacity + (capacity >> 1) + 256);
        ByteBuffer next = MemoryUtil.memAlloc(newCapacity * RECORD_BYTES).order(ByteOrder.nativeOrder());
        MemoryUtil.memSet(next, 0);
        ByteBuffer source = mirror.duplicate().order(ByteOrder.nativeOrder());
        // Only records below the high-water mark are copied; the rest of the new mirror stays
        // zeroed.
        source.position(0).limit(highWater * RECORD_BYTES);
        next.put(source);
        // Resets position to 0 and limit to capacity after the bulk put, so later duplicates and
        // absolute access see the whole buffer.
        next.clear();
        MemoryUtil.memFree(mirror);
        mirror = next;
        // The GPU buffer is resized while keeping its first highWater records, and capacity is
        // updated only after both copies.
        ChaosEngineGl.growStorageBuffer(bufferId, (long) newCapacity * RECORD_BYTES,
                (long) highWater * RECORD_BYTES, ChaosEngineGl.BufferUsage.DYNAMIC);
        capacity = newCapacity;
    }

    @Override
    public void clear() {
        // The mirror is zeroed and all counters reset, but nothing is marked dirty, so the GPU
        // buffer keeps its old bytes until later writes are flushed.
        MemoryUtil.memSet(mirror, 0);
        highWater = 0;
        freeCount = 0;
        dirtyMinSlot = NO_SLOT;
        dirtyMaxSlot = NO_SLOT;
    }

    @Override
    public void close() {
        ChaosEngineGl.deleteBuffer(bufferId);
        // Setting mirror to null makes a second close skip freeing the native memory.
        if (mirror != null) {
            MemoryUtil.memFree(mirror);
            mirror = null;
        }
        capacity = 0;
        highWater = 0;
        freeCount = 0;
    }
}
