/*
 * Client-to-server request that names a rig definition by id plus a 32-byte hash. The hash is
 * checked and copied when the record is built and copied again on each read. decode reads the
 * fields in the same order encode writes them.
 */
package dev.fentanix.chaoslib.common.network.c2s;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.network.ChaosPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the compiled rig definition identified by its id and 32-byte hash.
 */
public record GeoMultipartDefinitionRequestC2SPacket(
        ResourceLocation definitionId,
        byte[] hash
) implements ChaosPacket {
    public static final ResourceLocation ID = ChaosLib.id("multipart_definition_request");

    /**
     * Any hash that is not exactly 32 bytes is rejected, and a null hash fails at the length check
     * with NullPointerException. The clone keeps later changes to the caller's array out of the
     * record.
     */
    public GeoMultipartDefinitionRequestC2SPacket {
        if (hash.length != 32) {
            throw new IllegalArgumentException("Invalid multipart definition request hash");
        }
        hash = hash.clone();
    }

    /**
     * Returns a copy so callers cannot alter the stored hash.
     */
    @Override
    public byte[] hash() {
        return hash.clone();
    }

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(definitionId);
        buf.writeBytes(hash);
    }

    public static GeoMultipartDefinitionRequestC2SPacket decode(FriendlyByteBuf buf) {
        ResourceLocation definitionId = buf.m_130281_();
        // The hash is read as a fixed 32 bytes with no length prefix, matching encode. Netty's
        // readBytes throws if fewer bytes remain.
        byte[] hash = new byte[32];
        buf.readBytes(hash);
        return new GeoMultipartDefinitionRequestC2SPacket(definitionId, hash);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }
}
