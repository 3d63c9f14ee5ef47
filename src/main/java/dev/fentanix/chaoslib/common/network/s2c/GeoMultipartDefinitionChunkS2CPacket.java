/*
 * Server-to-client payload carrying one slice of an encoded multipart definition. The slice is
 * tagged with the definition id, its 32-byte hash, and its index among chunkCount slices. The
 * compact constructor range-checks every field and copies both arrays, and the accessors hand out
 * copies.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GeoMultipartDefinitionChunkS2CPacket(ResourceLocation definitionId, byte[] hash, int chunkIndex,
                                                   int chunkCount, byte[] data)
    implements CustomPacketPayload {

  public static final Type<GeoMultipartDefinitionChunkS2CPacket> TYPE =
      new Type<>(ChaosLib.id("multipart_definition_chunk"));

  public static final StreamCodec<FriendlyByteBuf, GeoMultipartDefinitionChunkS2CPacket> STREAM_CODEC =
      CustomPacketPayload.codec(
          GeoMultipartDefinitionChunkS2CPacket::encode,
          GeoMultipartDefinitionChunkS2CPacket::decode
      );

  public GeoMultipartDefinitionChunkS2CPacket {
    // A valid chunk has a 32-byte hash, 1 to 22 chunks, an index in [0, chunkCount), and 1 to
    // 24576 data bytes. 22 × 24576 = 540672 bytes, which covers the manifest's 524288-byte
    // maximum, since 524288 / 24576 ≈ 21.3 rounds up to 22.
    if (hash.length != 32 || chunkCount <= 0 || chunkCount > 22
        || chunkIndex < 0 || chunkIndex >= chunkCount
        || data.length <= 0 || data.length > 24576) {
      throw new IllegalArgumentException("Invalid multipart definition chunk");
    }
    hash = hash.clone();
    data = data.clone();
  }

  @Override
  public byte[] hash() {
    return hash.clone();
  }

  @Override
  public byte[] data() {
    return data.clone();
  }

  private void encode(FriendlyByteBuf buf) {
    buf.writeResourceLocation(definitionId);
    buf.writeBytes(hash);
    buf.writeVarInt(chunkIndex);
    buf.writeVarInt(chunkCount);
    // Data gets a VarInt length prefix because its size varies, unlike the fixed 32-byte hash
    // written before it.
    buf.writeVarInt(data.length);
    buf.writeBytes(data);
  }

  private static GeoMultipartDefinitionChunkS2CPacket decode(FriendlyByteBuf buf) {
    ResourceLocation definitionId = buf.readResourceLocation();
    byte[] hash = new byte[32];
    buf.readBytes(hash);
    int chunkIndex = buf.readVarInt();
    int chunkCount = buf.readVarInt();
    int dataLength = buf.readVarInt();
    // The length is checked before the array is allocated, so an out-of-range prefix fails without
    // reserving memory. Index and count are validated later by the constructor.
    if (dataLength <= 0 || dataLength > 24576) {
      throw new IllegalArgumentException("Invalid multipart definition chunk length");
    }
    byte[] data = new byte[dataLength];
    buf.readBytes(data);
    return new GeoMultipartDefinitionChunkS2CPacket(
        definitionId, hash, chunkIndex, chunkCount, data
    );
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
