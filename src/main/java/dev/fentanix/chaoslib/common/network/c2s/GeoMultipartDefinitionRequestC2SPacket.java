/*
 * Client-to-server payload that asks for a multipart definition by resource id and 32-byte hash.
 * The codec writes the id followed by the raw hash bytes with no length prefix. The record copies
 * the hash both when built and when read, so callers never share its stored array.
 */
package dev.fentanix.chaoslib.common.network.c2s;

import dev.fentanix.chaoslib.common.ChaosLib;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GeoMultipartDefinitionRequestC2SPacket(ResourceLocation definitionId, byte[] hash) implements CustomPacketPayload {

  public static final Type<GeoMultipartDefinitionRequestC2SPacket> TYPE =
      new Type<>(ChaosLib.id("multipart_definition_request"));

  public static final StreamCodec<FriendlyByteBuf, GeoMultipartDefinitionRequestC2SPacket> STREAM_CODEC =
      CustomPacketPayload.codec(
          GeoMultipartDefinitionRequestC2SPacket::encode,
          GeoMultipartDefinitionRequestC2SPacket::decode
      );

  public GeoMultipartDefinitionRequestC2SPacket {
    // Direct construction and decode both pass through this check, so any hash that is not exactly
    // 32 bytes throws.
    if (hash.length != 32) {
      throw new IllegalArgumentException("Invalid multipart definition request hash");
    }
    hash = hash.clone();
  }

  @Override
  public byte[] hash() {
    return hash.clone();
  }

  private void encode(FriendlyByteBuf buf) {
    buf.writeResourceLocation(definitionId);
    buf.writeBytes(hash);
  }

  private static GeoMultipartDefinitionRequestC2SPacket decode(FriendlyByteBuf buf) {
    ResourceLocation definitionId = buf.readResourceLocation();
    // The size is fixed at 32 because encode writes no length, and readBytes fills the whole
    // array.
    byte[] hash = new byte[32];
    buf.readBytes(hash);
    return new GeoMultipartDefinitionRequestC2SPacket(definitionId, hash);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
