/*
 * Server-to-client payload holding a pose snapshot of an entity's tracked multipart bones: rig
 * hash, part count, server tick, full and stopped flags, and a list of per-part poses. Each pose
 * is quantised for the wire. Positions are scaled by 4096 and written as zigzag VarLongs, and
 * quaternion components are clamped to [-1, 1] and stored as shorts. Decode reads the same order
 * and rebuilds the record through the validating constructor.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GeoMultipartPoseSnapshotS2CPacket(int entityId, long rigHash, int partCount, long serverTick,
                                                boolean full, boolean stopped,
                                                List<GeoMultipartPoseSnapshotS2CPacket.Entry> entries)
    implements CustomPacketPayload {

  public static final Type<GeoMultipartPoseSnapshotS2CPacket> TYPE =
      new Type<>(ChaosLib.id("multipart_pose_snapshot"));

  public static final StreamCodec<FriendlyByteBuf, GeoMultipartPoseSnapshotS2CPacket> STREAM_CODEC =
      CustomPacketPayload.codec(
          GeoMultipartPoseSnapshotS2CPacket::encode,
          GeoMultipartPoseSnapshotS2CPacket::decode
      );

  /**
   * This caps both the entry list and partCount, in the constructor and again during decode.
   */
  private static final int MAX_PARTS = 256;
  /**
   * Positions become fixed-point values with 1/4096 resolution. For example, x = 1.5 encodes as
   * 6144 and decodes back to 1.5, and values between steps round to the nearest one.
   */
  private static final double POSITION_SCALE = 4096.0D;
  /**
   * Maps [-1, 1] onto [-32767, 32767], a step of about 3.05e-5.
   */
  private static final float QUATERNION_SCALE = Short.MAX_VALUE;

  public GeoMultipartPoseSnapshotS2CPacket {
    // Entries and partCount are checked separately. Nothing here requires entries.size() to equal
    // partCount or part ids to be unique.
    if (entries.size() > MAX_PARTS) {
      throw new IllegalArgumentException("Multipart snapshot exceeds " + MAX_PARTS + " parts");
    }
    if (partCount < 0 || partCount > MAX_PARTS) {
      throw new IllegalArgumentException("Invalid multipart rig part count " + partCount);
    }
    // List.copyOf stores an unmodifiable list and throws NullPointerException on a null element.
    entries = List.copyOf(entries);
  }

  private void encode(FriendlyByteBuf buf) {
    buf.writeVarInt(entityId);
    buf.writeLong(rigHash);
    buf.writeVarInt(partCount);
    buf.writeVarLong(serverTick);
    buf.writeBoolean(full);
    buf.writeBoolean(stopped);
    buf.writeVarInt(entries.size());
    for (Entry entry : entries) {
      buf.writeVarInt(entry.partId());
      GeoTrackedBonePose pose = entry.pose();
      // Math.round on a double yields a long, which goes straight to the zigzag writer.
      writeSignedVarLong(buf, Math.round(pose.x() * POSITION_SCALE));
      writeSignedVarLong(buf, Math.round(pose.y() * POSITION_SCALE));
      writeSignedVarLong(buf, Math.round(pose.z() * POSITION_SCALE));
      buf.writeShort(encodeQuaternion(pose.qx()));
      buf.writeShort(encodeQuaternion(pose.qy()));
      buf.writeShort(encodeQuaternion(pose.qz()));
      buf.writeShort(encodeQuaternion(pose.qw()));
    }
  }

  private static GeoMultipartPoseSnapshotS2CPacket decode(FriendlyByteBuf buf) {
    int entityId = buf.readVarInt();
    long rigHash = buf.readLong();
    int partCount = buf.readVarInt();
    long serverTick = buf.readVarLong();
    boolean full = buf.readBoolean();
    boolean stopped = buf.readBoolean();
    // The count is checked before the ArrayList is sized, so a bad prefix fails early.
    int count = buf.readVarInt();
    if (count < 0 || count > MAX_PARTS) {
      throw new IllegalArgumentException("Multipart snapshot exceeds " + MAX_PARTS + " parts");
    }
    List<Entry> entries = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      int partId = buf.readVarInt();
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
    return new GeoMultipartPoseSnapshotS2CPacket(entityId, rigHash, partCount, serverTick, full, stopped, entries);
  }

  private static short encodeQuaternion(float value) {
    float clamped = Math.max(-1.0F, Math.min(1.0F, value));
    // For example, 0.5 stays 0.5 after clamping, and 0.5 × 32767 = 16383.5 rounds to 16384. An
    // input of 1.7 clamps to 1 and becomes 32767.
    return (short) Math.round(clamped * QUATERNION_SCALE);
  }

  private static float decodeQuaternion(short value) {
    // 16384 decodes to about 0.50002, so the round trip is approximate. A raw -32768 read from the
    // wire decodes slightly below -1.
    return value / QUATERNION_SCALE;
  }

  private static void writeSignedVarLong(FriendlyByteBuf buf, long value) {
    // Zigzag mapping sends 0→0, -1→1, 1→2 and -2→3, so small negative offsets stay short instead
    // of taking ten VarLong bytes.
    buf.writeVarLong((value << 1) ^ (value >> 63));
  }

  private static long readSignedVarLong(FriendlyByteBuf buf) {
    long encoded = buf.readVarLong();
    // Reverses the zigzag. For example, 3 shifts to 1, its low bit 1 gives a mask of -1, and 1 ^
    // -1 = -2.
    return (encoded >>> 1) ^ -(encoded & 1L);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  /**
   * Pairs a part id, written as a VarInt, with its quantised pose.
   */
  public record Entry(int partId, GeoTrackedBonePose pose) {
  }
}
