/*
 * Snapshot of tracked part poses for one entity. It holds a header (rig hash, part count, server
 * tick, full and stopped flags) followed by up to 256 entries, each a part id plus a pose.
 * Positions are scaled by 4096 and rounded before the zigzag step, giving a precision of 1/4096 of
 * a unit. Quaternion components are clamped to [-1, 1] and scaled by 32767 into shorts. The
 * constructor bounds both counts and copies the list, and decode rebuilds through it, so the same
 * limits hold on receipt.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.network.ChaosPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries tracked part poses of a multipart entity for a rig with the given
 * structural hash and part count. Positions are written as zigzag-encoded
 * fixed-point values and quaternion components as signed shorts.
 */
public record GeoMultipartPoseSnapshotS2CPacket(
        int entityId,
        long rigHash,
        int partCount,
        long serverTick,
        boolean full,
        boolean stopped,
        List<Entry> entries
) implements ChaosPacket {
    public static final ResourceLocation ID = ChaosLib.id("multipart_pose_snapshot");

    /**
     * Caps both the number of entries and partCount. The two limits are independent, and the entry
     * count is never compared with partCount.
     */
    private static final int MAX_PARTS = 256;
    /**
     * Fixed-point factor. For example, x = 1.25 becomes 5120 on the wire and decodes back to 5120
     * / 4096 = 1.25. A value of 0.0001 gives 0.4096, which rounds to 0 and is lost.
     */
    private static final double POSITION_SCALE = 4096.0;
    /**
     * Quaternion factor. For example, 0.5 times 32767 is 16383.5, which rounds to 16384 and
     * decodes to 16384 / 32767, about 0.500015.
     */
    private static final float QUATERNION_SCALE = 32767.0f;

    public GeoMultipartPoseSnapshotS2CPacket {
        if (entries.size() > MAX_PARTS) {
            throw new IllegalArgumentException("Multipart snapshot exceeds " + MAX_PARTS + " parts");
        }
        if (partCount < 0 || partCount > MAX_PARTS) {
            throw new IllegalArgumentException("Invalid multipart rig part count " + partCount);
        }
        // List.copyOf stores an unmodifiable copy and throws NullPointerException on a null list
        // or a null element.
        entries = List.copyOf(entries);
    }

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeLong(rigHash);
        buf.m_130130_(partCount);
        buf.m_130103_(serverTick);
        buf.writeBoolean(full);
        buf.writeBoolean(stopped);
        // The entry count is written on its own, separate from partCount, and decode reads it back
        // the same way.
        buf.m_130130_(entries.size());
        for (Entry entry : entries) {
            buf.m_130130_(entry.partId());
            GeoTrackedBonePose pose = entry.pose();
            // Math.round on a double returns a long, and the signed value then goes through the
            // zigzag mapping below.
            writeSignedVarLong(buf, Math.round(pose.x() * POSITION_SCALE));
            writeSignedVarLong(buf, Math.round(pose.y() * POSITION_SCALE));
            writeSignedVarLong(buf, Math.round(pose.z() * POSITION_SCALE));
            buf.writeShort(encodeQuaternion(pose.qx()));
            buf.writeShort(encodeQuaternion(pose.qy()));
            buf.writeShort(encodeQuaternion(pose.qz()));
            buf.writeShort(encodeQuaternion(pose.qw()));
        }
    }

    public static GeoMultipartPoseSnapshotS2CPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        long rigHash = buf.readLong();
        int partCount = buf.m_130242_();
        long serverTick = buf.m_130258_();
        boolean full = buf.readBoolean();
        boolean stopped = buf.readBoolean();
        int count = buf.m_130242_();
        // The count is checked before the list is sized, so any value outside 0 to 256 throws
        // before an entry is read.
        if (count < 0 || count > MAX_PARTS) {
            throw new IllegalArgumentException("Multipart snapshot exceeds " + MAX_PARTS + " parts");
        }

        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int partId = buf.m_130242_();
            // Arguments are evaluated left to right, so x, y, z, qx, qy, qz and qw are read in the
            // order encode wrote them.
            GeoTrackedBonePose pose = new GeoTrackedBonePose(
                    readSignedVarLong(buf) / POSITION_SCALE,
                    readSignedVarLong(buf) / POSITION_SCALE,
                    readSignedVarLong(buf) / POSITION_SCALE,
                    decodeQuaternion(buf.readShort()),
                    decodeQuaternion(buf.readShort()),
                    decodeQuaternion(buf.readShort()),
                    decodeQuaternion(buf.readShort())
            );
            entries.add(new Entry(partId, pose));
        }
        return new GeoMultipartPoseSnapshotS2CPacket(
                entityId,
                rigHash,
                partCount,
                serverTick,
                full,
                stopped,
                entries
        );
    }

    private static short encodeQuaternion(float component) {
        // Clamping keeps the product within short range. Without it, 1.5 would give 49151, and the
        // short cast would wrap that to -16385.
        float clipped = Math.max(-1.0f, Math.min(1.0f, component));
        return (short) Math.round(clipped * QUATERNION_SCALE);
    }

    private static float decodeQuaternion(short encoded) {
        return encoded / QUATERNION_SCALE;
    }

    private static void writeSignedVarLong(FriendlyByteBuf buf, long value) {
        // Zigzag mapping: shifting left and XOR-ing with the sign fill maps 0, -1, 1, -2, 2 to 0,
        // 1, 2, 3, 4. For example, -3 becomes -6 ^ -1 = 5.
        buf.m_130103_((value << 1) ^ (value >> 63));
    }

    private static long readSignedVarLong(FriendlyByteBuf buf) {
        long encoded = buf.m_130258_();
        // Reverses the zigzag mapping. For example, 5 >>> 1 = 2 and -(5 & 1) = -1, so 2 ^ -1 gives
        // -3.
        return (encoded >>> 1) ^ -(encoded & 1L);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    /** Pose of one tracked part, addressed by its part index in the rig. */
    public record Entry(int partId, GeoTrackedBonePose pose) {
    }
}
