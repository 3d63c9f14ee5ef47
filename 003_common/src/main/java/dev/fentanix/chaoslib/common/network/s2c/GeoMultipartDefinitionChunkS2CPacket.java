/*
 * One piece of an encoded rig definition, tagged with the definition id, its 32-byte hash and its
 * place among chunkCount pieces. The constructor checks every bound, and decode builds through it,
 * so both sides apply the same limits. Byte arrays are copied on the way in and on the way out, so
 * a record cannot be changed after it is created.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.network.ChaosPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * One chunk of an encoded compiled rig definition.
 */
public record GeoMultipartDefinitionChunkS2CPacket(
        ResourceLocation definitionId,
        byte[] hash,
        int chunkIndex,
        int chunkCount,
        byte[] data
) implements ChaosPacket {
    public static final ResourceLocation ID = ChaosLib.id("multipart_definition_chunk");

    public GeoMultipartDefinitionChunkS2CPacket {
        // Limits are at most 22 chunks, an index in [0, chunkCount) and a payload of 1 to 24576
        // bytes. 22 full chunks hold 540672 bytes, which covers the manifest's 524288-byte
        // ceiling, whereas 21 would hold only 516096.
        if (hash.length != 32
                || chunkCount <= 0 || chunkCount > 22
                || chunkIndex < 0 || chunkIndex >= chunkCount
                || data.length <= 0 || data.length > 24 * 1_024) {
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

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(definitionId);
        buf.writeBytes(hash);
        buf.m_130130_(chunkIndex);
        buf.m_130130_(chunkCount);
        // The payload length is written out because chunk sizes vary, unlike the fixed 32-byte
        // hash.
        buf.m_130130_(data.length);
        buf.writeBytes(data);
    }

    public static GeoMultipartDefinitionChunkS2CPacket decode(FriendlyByteBuf buf) {
        ResourceLocation definitionId = buf.m_130281_();
        byte[] hash = new byte[32];
        buf.readBytes(hash);
        int chunkIndex = buf.m_130242_();
        int chunkCount = buf.m_130242_();
        int dataLength = buf.m_130242_();
        // The length is checked before the array is allocated, so an out-of-range value cannot
        // size it. The index and count are left to the constructor's check.
        if (dataLength <= 0 || dataLength > 24 * 1_024) {
            throw new IllegalArgumentException("Invalid multipart definition chunk length");
        }
        byte[] data = new byte[dataLength];
        buf.readBytes(data);
        return new GeoMultipartDefinitionChunkS2CPacket(
                definitionId,
                hash,
                chunkIndex,
                chunkCount,
                data
        );
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }
}
