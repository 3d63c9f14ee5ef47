/*
 * Announces a rig definition with its id, revision, total encoded size, chunk count and 32-byte
 * hash. decode reads the fields in the order encode writes them. decode then builds through the
 * constructor, so the same size and count limits apply on receipt.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.network.ChaosPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Advertises a rig definition with its revision, encoded size, chunk count
 * and 32-byte hash.
 */
public record GeoMultipartDefinitionManifestS2CPacket(
        ResourceLocation definitionId,
        int revision,
        int encodedBytes,
        int chunkCount,
        byte[] hash
) implements ChaosPacket {
    public static final ResourceLocation ID = ChaosLib.id("multipart_definition_manifest");

    public GeoMultipartDefinitionManifestS2CPacket {
        // The encoded size must be 1 to 524288 bytes and the chunk count 1 to 22. These bounds
        // match the chunk packet's limit of 22 chunks. The revision is not range-checked and may
        // be any int.
        if (encodedBytes <= 0 || encodedBytes > 512 * 1_024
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

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(definitionId);
        buf.m_130130_(revision);
        buf.m_130130_(encodedBytes);
        buf.m_130130_(chunkCount);
        // The hash goes last with no length prefix, and the reader allocates exactly 32 bytes for
        // it.
        buf.writeBytes(hash);
    }

    public static GeoMultipartDefinitionManifestS2CPacket decode(FriendlyByteBuf buf) {
        ResourceLocation definitionId = buf.m_130281_();
        int revision = buf.m_130242_();
        int encodedBytes = buf.m_130242_();
        int chunkCount = buf.m_130242_();
        byte[] hash = new byte[32];
        buf.readBytes(hash);
        return new GeoMultipartDefinitionManifestS2CPacket(
                definitionId,
                revision,
                encodedBytes,
                chunkCount,
                hash
        );
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }
}
