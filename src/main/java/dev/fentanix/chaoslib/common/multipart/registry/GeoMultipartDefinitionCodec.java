/*
 * Turns a multipart definition into a compact big-endian byte form and back, and hashes that form
 * with SHA-256. The bytes are a magic int, a format byte, the id string, the revision, a part
 * count, and then each part with its bone name, ten floats, a box count and ten floats per box.
 * Encoding validates before writing, and decoding applies the same limits while reading and
 * validates again afterwards. Because equal definitions produce equal bytes, the SHA-256 hash and
 * its 8-byte compact prefix can identify a definition on both sides of a connection.
 */
package dev.fentanix.chaoslib.common.multipart.registry;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartDefinition;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartLocalBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

/**
 * Deterministic bounded binary codec for multipart definitions.
 */
public final class GeoMultipartDefinitionCodec {
    private static final int MAGIC = 0x43484D50; // "CHMP"

    private GeoMultipartDefinitionCodec() {
    }

    /**
     * Validation runs first, so the part count fits the short written below and each part's box
     * count fits a single byte.
     */
    public static byte[] encode(GeoMultipartDefinition definition) {
        validate(definition);
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeByte(1);
            writeString(out, definition.id().toString());
            out.writeInt(definition.revision());
            out.writeShort(definition.parts().size());
            for (var part : definition.parts()) {
                writePart(out, part);
            }
            out.flush();
            var result = bytes.toByteArray();
            // Checked after writing so the limit applies to the real encoded size, which is the
            // same limit decode applies to its input.
            if (result.length > 524288) {
                throw new IllegalArgumentException("Multipart definition exceeds byte budget");
            }
            return result;
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected in-memory multipart encoding failure", exception);
        }
    }

    /**
     * Every structural rule is checked during the read (length, magic, version, id, revision sign,
     * counts and string lengths), and a final validate covers the float ranges. An EOFException
     * from a short read becomes a truncation error.
     */
    public static GeoMultipartDefinition decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0
                || encoded.length > 524288) {
            throw new IllegalArgumentException("Invalid multipart definition byte length");
        }
        try {
            var in = new DataInputStream(new ByteArrayInputStream(encoded));
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Invalid multipart definition magic");
            }
            var version = in.readUnsignedByte();
            if (version != 1) {
                throw new IllegalArgumentException("Unsupported multipart definition format " + version);
            }
            var id = ResourceLocation.tryParse(readString(in));
            if (id == null) {
                throw new IllegalArgumentException("Invalid multipart definition id");
            }
            var definitionRevision = in.readInt();
            if (definitionRevision < 0) {
                throw new IllegalArgumentException("Negative multipart definition revision");
            }
            // An unsigned short allows up to 65535 parts; anything over 256 is rejected here,
            // before the list is sized or any part is read.
            var partCount = in.readUnsignedShort();
            if (partCount > 256) {
                throw new IllegalArgumentException("Multipart definition has too many parts");
            }
            var parts = new ArrayList<GeoMultipartDefinition.Part>(partCount);
            var boxCount = 0;
            for (int partIndex = 0; partIndex < partCount; partIndex++) {
                var part = readPart(in);
                // The running total is checked after each part, so an oversized input fails as
                // soon as it crosses 4096 boxes rather than after the whole input is read.
                boxCount += part.boxes().size();
                if (boxCount > 4096) {
                    throw new IllegalArgumentException("Multipart definition has too many boxes");
                }
                parts.add(part);
            }
            // For a ByteArrayInputStream, available() is exactly the number of unread bytes, so
            // any bytes after the last part cause a rejection.
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing multipart definition bytes");
            }
            var decoded = new GeoMultipartDefinition(id, definitionRevision, parts);
            // The reads so far only check structure; this call checks float ranges, quaternion
            // lengths and bone-name length.
            validate(decoded);
            return decoded;
        } catch (EOFException exception) {
            throw new IllegalArgumentException("Truncated multipart definition", exception);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid multipart definition", exception);
        }
    }

    public static byte[] hash(byte[] encoded) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(encoded);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * A hash is accepted only if it is exactly 32 bytes and equal to the SHA-256 of the given
     * bytes; a null hash gives false rather than an exception.
     */
    public static boolean hashMatches(byte[] encoded, byte[] expected) {
        return expected != null && expected.length == 32
                && MessageDigest.isEqual(hash(encoded), expected);
    }

    /**
     * Packs the first 8 bytes of a 32-byte hash into a long, big-endian. For example, the bytes 01
     * 02 03 04 05 06 07 08 become 0x0102030405060708.
     */
    public static long compactHash(byte[] hash) {
        if (hash == null || hash.length != 32) {
            throw new IllegalArgumentException("Invalid multipart definition hash");
        }
        long compact = 0L;
        for (int i = 0; i < Long.BYTES; i++) {
            // The mask stops sign extension. Without it, a byte of 0x80 would widen to
            // 0xFFFFFFFFFFFFFF80 and overwrite the bytes packed before it.
            compact = (compact << Byte.SIZE) | (hash[i] & 0xFFL);
        }
        return compact;
    }

    /**
     * Shared by encode and decode, so a definition that passes encoding also passes decoding on
     * the receiving side.
     */
    private static void validate(GeoMultipartDefinition definition) {
        if (definition.parts().size() > 256) {
            throw new IllegalArgumentException("Multipart definition has too many parts");
        }
        var totalBoxes = 0;
        for (var part : definition.parts()) {
            validateName(part.boneName());
            validatePositiveFinite(part.width()); validatePositiveFinite(part.height());
            validatePositiveFinite(part.depth());
            validateFinite(part.offsetX()); validateFinite(part.offsetY()); validateFinite(part.offsetZ());
            validateQuaternion(part.qx(), part.qy(), part.qz(), part.qw());
            // The per-part limit of 64 matches the single-byte box count and the check in
            // readPart; 4096 in total is enforced separately below.
            if (part.boxes().size() > 64) {
                throw new IllegalArgumentException("Multipart part has too many boxes");
            }
            totalBoxes += part.boxes().size();
            for (var box : part.boxes()) {
                validatePositiveFinite(box.width()); validatePositiveFinite(box.height());
                validatePositiveFinite(box.depth());
                validateFinite(box.centerX()); validateFinite(box.centerY()); validateFinite(box.centerZ());
                validateQuaternion(box.qx(), box.qy(), box.qz(), box.qw());
            }
        }
        if (totalBoxes > 4096) {
            throw new IllegalArgumentException("Multipart definition has too many boxes");
        }
    }

    private static void writePart(
            DataOutputStream out, GeoMultipartDefinition.Part part) throws IOException {
        writeString(out, part.boneName());
        // The order here is width, height, depth, offset x/y/z, then quaternion x/y/z/w, and
        // readPart maps values[0..9] back in this same order. Changing one without the other
        // breaks the format.
        writeFloats(out, part.width(), part.height(), part.depth(), part.offsetX(), part.offsetY(),
                part.offsetZ(), part.qx(), part.qy(), part.qz(), part.qw());
        out.writeByte(part.boxes().size());
        for (var box : part.boxes()) {
            writeFloats(out, box.width(), box.height(), box.depth(), box.centerX(), box.centerY(),
                    box.centerZ(), box.qx(), box.qy(), box.qz(), box.qw());
        }
    }

    private static GeoMultipartDefinition.Part readPart(DataInputStream in) throws IOException {
        var bone = readString(in);
        var values = readFloats(in, 10);
        // Read as unsigned, so the value is 0 to 255 before the 64 limit is applied.
        var boxCount = in.readUnsignedByte();
        if (boxCount > 64) {
            throw new IllegalArgumentException("Multipart part has too many boxes");
        }
        var boxes = new ArrayList<GeoMultipartLocalBox>(boxCount);
        for (int boxIndex = 0; boxIndex < boxCount; boxIndex++) {
            var boxValues = readFloats(in, 10);
            boxes.add(new GeoMultipartLocalBox(
                    boxValues[0], boxValues[1], boxValues[2], boxValues[3], boxValues[4], boxValues[5],
                    boxValues[6], boxValues[7], boxValues[8], boxValues[9]));
        }
        return new GeoMultipartDefinition.Part(
                bone, values[0], values[1], values[2], values[3], values[4], values[5],
                values[6], values[7], values[8], values[9], boxes);
    }

    private static void writeFloats(DataOutputStream out, float... values) throws IOException {
        for (float value : values) {
            out.writeFloat(value);
        }
    }

    private static float[] readFloats(DataInputStream in, int count) throws IOException {
        var values = new float[count];
        for (int index = 0; index < count; index++) {
            values[index] = in.readFloat();
        }
        return values;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        // Because the length is written as one byte, it must be between 1 and 128 encoded bytes,
        // not characters. A 50-character name using two-byte UTF-8 characters takes 100 of them.
        if (bytes.length == 0 || bytes.length > 128) {
            throw new IllegalArgumentException("Invalid multipart string length");
        }
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        var length = in.readUnsignedByte();
        if (length == 0 || length > 128) {
            throw new IllegalArgumentException("Invalid multipart string length");
        }
        var bytes = new byte[length];
        in.readFully(bytes);
        // Decoding replaces malformed input with replacement characters, which is why it is
        // re-encoded below.
        var decoded = new String(bytes, StandardCharsets.UTF_8);
        // Round-trip check rejects malformed UTF-8 that the decoder would silently replace.
        if (!Arrays.equals(bytes, decoded.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Invalid UTF-8 in multipart definition");
        }
        return decoded;
    }

    private static void validateName(String value) {
        var length = value.getBytes(StandardCharsets.UTF_8).length;
        if (length == 0 || length > 128) {
            throw new IllegalArgumentException("Invalid multipart bone name length");
        }
    }

    private static void validatePositiveFinite(float value) {
        // Dimensions must lie in the range from just above 0 up to 1024, so zero, negative, NaN
        // and infinite values are all rejected.
        if (!Float.isFinite(value) || value <= 0.0F
                || value > 1024.0F) {
            throw new IllegalArgumentException("Invalid multipart dimension");
        }
    }

    private static void validateFinite(float value) {
        // Offsets, centers and quaternion components are bounded by an absolute value of 1048576
        // (2^20).
        if (!Float.isFinite(value) || Math.abs(value) > 1048576.0F) {
            throw new IllegalArgumentException("Invalid multipart value");
        }
    }

    private static void validateQuaternion(float x, float y, float z, float w) {
        validateFinite(x); validateFinite(y); validateFinite(z); validateFinite(w);
        // The squared length must be between 0.25 and 4, which means a length between 0.5 and 2.
        // For example, (0, 0, 0, 1) gives 1 and passes, while the all-zero quaternion gives 0 and
        // fails.
        var lengthSq = x * x + y * y + z * z + w * w;
        if (lengthSq < 0.25F || lengthSq > 4.0F) {
            throw new IllegalArgumentException("Invalid multipart quaternion length");
        }
    }
}
