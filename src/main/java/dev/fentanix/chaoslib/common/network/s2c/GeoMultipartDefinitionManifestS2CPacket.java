/*
 * Server-to-client payload announcing a multipart definition's id, revision, total encoded size,
 * chunk count and 32-byte hash. It uses the same hash size and 22-chunk limit as the chunk
 * payload. Encode and decode share one field order, with the hash written last as raw bytes.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GeoMultipartDefinitionManifestS2CPacket(ResourceLocation definitionId, int revision, int encodedBytes,
                                                      int chunkCount, byte[] hash)
    implements CustomPacketPayload {

  public static final Type<GeoMultipartDefinitionManifestS2CPacket> TYPE =
      new Type<>(ChaosLib.id("multipart_definition_manifest"));

  public static final StreamCodec<FriendlyByteBuf, GeoMultipartDefinitionManifestS2CPacket> STREAM_CODEC =
      CustomPacketPayload.codec(
          GeoMultipartDefinitionManifestS2CPacket::encode,
          GeoMultipartDefinitionManifestS2CPacket::decode
      );

  public GeoMultipartDefinitionManifestS2CPacket {
    // Encoded size must be 1 to 524288 bytes and the chunk count 1 to 22, while revision is not
    // range-checked. Decode relies on this constructor, so bad values throw only after every field
    // has been read.
    if (encodedBytes <= 0 || encodedBytes > 524288
        || chunkCount <= 0 || chunkCount > 22
        || hash.length != 32) {
      throw new IllegalArgumentException("Invalid multipart definition manifest");
    }
    hash = hash.clone();
  }

  @Override
  public byte[] hash() {
    return hash.clone();
  }

  private void encode(FriendlyByteBuf buf) {
    buf.writeResourceLocation(definitionId);
    // A negative revision still encodes, but as a VarInt it takes the full five bytes.
    buf.writeVarInt(revision);
    buf.writeVarInt(encodedBytes);
    buf.writeVarInt(chunkCount);
    buf.writeBytes(hash);
  }

  private static GeoMultipartDefinitionManifestS2CPacket decode(FriendlyByteBuf buf) {
    ResourceLocation definitionId = buf.readResourceLocation();
    int revision = buf.readVarInt();
    int encodedBytes = buf.readVarInt();
    int chunkCount = buf.readVarInt();
    byte[] hash = new byte[32];
    buf.readBytes(hash);
    return new GeoMultipartDefinitionManifestS2CPacket(
        definitionId, revision, encodedBytes, chunkCount, hash
    );
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
