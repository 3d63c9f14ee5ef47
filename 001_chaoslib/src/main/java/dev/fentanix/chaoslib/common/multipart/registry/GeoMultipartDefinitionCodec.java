/*
 * Converts a multipart definition to and from a big-endian binary form and hashes that form with
 * SHA-256. The layout is a magic int, a version byte, the id string, the revision int and an
 * unsigned-short part count. Each part follows as a bone name, ten floats and a byte-counted list
 * of boxes, each box also being ten floats. Strings are one length byte followed by 1 to 128 UTF-8
 * bytes. encode validates before writing and decode validates after reading, so both directions
 * enforce the same limits: at most 256 parts, 64 boxes per part, 4096 boxes in total and 524288
 * encoded bytes.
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

import net.minecraft.class_2960;

public final class GeoMultipartDefinitionCodec {
    /**
     * decode rejects any stream whose first int differs from this value.
     */
    private static final int MAGIC = 0x43484D50;
    /**
     * Written as one byte; decode accepts only this exact value.
     */
    private static final int VERSION = 1;

    private GeoMultipartDefinitionCodec() {}

    /**
     * Throws IllegalArgumentException if validation fails, a string is empty or longer than 128
     * bytes, or the result exceeds 524288 bytes. An in-memory stream does not really fail, so
     * IOException is rethrown as IllegalStateException.
     */
    public static byte[] encode(GeoMultipartDefinition definition) {
        validate(definition);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(MAGIC);
            output.writeByte(VERSION);
            writeString(output, definition.id().toString());
            output.writeInt(definition.revision());
            output.writeShort(definition.parts().size());
            for (GeoMultipartDefinition.Part part : definition.parts()) {
                writePart(output, part);
            }
            output.flush();
            byte[] encoded = bytes.toByteArray();
            // Same ceiling that decode applies, so anything encoded here also passes decode's
            // length check.
            if (encoded.length > 524288) {
                throw new IllegalArgumentException("Multipart definition exceeds byte budget");
            }
            return encoded;
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected in-memory multipart encoding failure", exception);
        }
    }

    /**
     * Every failure, including truncation and malformed strings, surfaces as an unchecked
     * IllegalArgumentException; on success the definition has passed full validation.
     */
    public static GeoMultipartDefinition decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0 ||
                encoded.length > 524288) {
            throw new IllegalArgumentException("Invalid multipart definition byte length");
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
            if (input.readInt() != MAGIC) {
                throw new IllegalArgumentException("Invalid multipart definition magic");
            }
            // Read unsigned, so a byte of 0xFF is reported as 255 rather than -1.
            int version = input.readUnsignedByte();
            if (version != VERSION) {
                throw new IllegalArgumentException("Unsupported multipart definition format " + version);
            }
            class_2960 id = class_2960.method_12829(readString(input));
            if (id == null) {
                throw new IllegalArgumentException("Invalid multipart definition id");
            }
            int revision = input.readInt();
            if (revision < 0) {
                throw new IllegalArgumentException("Negative multipart definition revision");
            }
            // Unsigned, so counts up to 65535 can arrive; capping before the list is sized bounds
            // the allocation.
            int partCount = input.readUnsignedShort();
            if (partCount > 256) {
                throw new IllegalArgumentException("Multipart definition has too many parts");
            }
            ArrayList<GeoMultipartDefinition.Part> parts = new ArrayList<>(partCount);
            int totalBoxes = 0;
            for (int partIndex = 0; partIndex < partCount; partIndex++) {
                GeoMultipartDefinition.Part part = readPart(input);
                // The running total is checked after each part, so an oversized stream stops
                // early. For example, 64 parts of 64 boxes reach exactly 4096, and a 65th part
                // with any box fails.
                totalBoxes += part.boxes().size();
                if (totalBoxes > 4096) {
                    throw new IllegalArgumentException("Multipart definition has too many boxes");
                }
                parts.add(part);
            }
            // On a stream backed by a byte array, available() is the exact count of unread bytes,
            // so any byte after the last part is rejected.
            if (input.available() != 0) {
                throw new IllegalArgumentException("Trailing multipart definition bytes");
            }
            GeoMultipartDefinition definition = new GeoMultipartDefinition(id, revision, parts);
            // Dimensions, offsets, quaternions and names read by readPart are only checked here.
            validate(definition);
            return definition;
        } catch (EOFException exception) {
            throw new IllegalArgumentException("Truncated multipart definition", exception);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid multipart definition", exception);
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest, using a new MessageDigest per call. Java platforms must
     * provide SHA-256, so the catch is not expected to run.
     */
    public static byte[] hash(byte[] encoded) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(encoded);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * A null or non-32-byte expected value returns false before any hashing is done.
     */
    public static boolean hashMatches(byte[] encoded, byte[] expected) {
        return expected != null && expected.length == 32 &&
                MessageDigest.isEqual(hash(encoded), expected);
    }

    // Packs the first 8 bytes of a SHA-256 hash into a big-endian long.
    public static long compactHash(byte[] hash) {
        if (hash == null || hash.length != 32) {
            throw new IllegalArgumentException("Invalid multipart definition hash");
        }
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            // Masking with 0xFFL stops sign extension. For example, leading bytes 0x01 then 0x80
            // give 0x0180 after two steps, and that ends up in the top 16 bits.
            value = (value << 8) | (hash[index] & 0xFFL);
        }
        return value;
    }

    /**
     * The part count is checked before the loop and the box total after it; each part also passes
     * the name, dimension, offset and quaternion checks.
     */
    private static void validate(GeoMultipartDefinition definition) {
        if (definition.parts().size() > 256) {
            throw new IllegalArgumentException("Multipart definition has too many parts");
        }
        int totalBoxes = 0;
        for (GeoMultipartDefinition.Part part : definition.parts()) {
            validateName(part.boneName());
            validatePositiveFinite(part.width());
            validatePositiveFinite(part.height());
            validatePositiveFinite(part.depth());
            validateFinite(part.offsetX());
            validateFinite(part.offsetY());
            validateFinite(part.offsetZ());
            validateQuaternion(part.qx(), part.qy(), part.qz(), part.qw());
            // Keeps the count that writePart stores in a single byte within range.
            if (part.boxes().size() > 64) {
                throw new IllegalArgumentException("Multipart part has too many boxes");
            }
            totalBoxes += part.boxes().size();
            for (GeoMultipartLocalBox box : part.boxes()) {
                validatePositiveFinite(box.width());
                validatePositiveFinite(box.height());
                validatePositiveFinite(box.depth());
                validateFinite(box.centerX());
                validateFinite(box.centerY());
                validateFinite(box.centerZ());
                validateQuaternion(box.qx(), box.qy(), box.qz(), box.qw());
            }
        }
        if (totalBoxes > 4096) {
            throw new IllegalArgumentException("Multipart definition has too many boxes");
        }
    }

    private static void writePart(DataOutputStream output, GeoMultipartDefinition.Part part)
            throws IOException {
        writeString(output, part.boneName());
        writeFloats(output, part.width(), part.height(), part.depth(), part.offsetX(),
                part.offsetY(), part.offsetZ(), part.qx(), part.qy(), part.qz(), part.qw());
        // Only the low 8 bits are written; validate has already limited the count to 64.
        output.writeByte(part.boxes().size());
        for (GeoMultipartLocalBox box : part.boxes()) {
            writeFloats(output, box.width(), box.height(), box.depth(), box.centerX(),
                    box.centerY(), box.centerZ(), box.qx(), box.qy(), box.qz(), box.qw());
        }
    }

    /**
     * Reads fields in the order writePart writes them: name, width, height, depth, offsetX/Y/Z,
     * qx, qy, qz, qw, then the boxes. Each box is width, height, depth, centerX/Y/Z and a
     * quaternion. Only the box count is range-checked here.
     */
    private static GeoMultipartDefinition.Part readPart(DataInputStream input)
            throws IOException {
        String name = readString(input);
        float[] values = readFloats(input, 10);
        int boxCount = input.readUnsignedByte();
        if (boxCount > 64) {
            throw new IllegalArgumentException("Multipart part has too many boxes");
        }
        ArrayList<GeoMultipartLocalBox> boxes = new ArrayList<>(boxCount);
        for (int boxIndex = 0; boxIndex < boxCount; boxIndex++) {
            float[] box = readFloats(input, 10);
            boxes.add(new GeoMultipartLocalBox(box[0], box[1], box[2], box[3], box[4], box[5],
                    box[6], box[7], box[8], box[9]));
        }
        return new GeoMultipartDefinition.Part(name, values[0], values[1], values[2],
                values[3], values[4], values[5], values[6], values[7], values[8], values[9],
                boxes);
    }

    private static void writeFloats(DataOutputStream output, float... values)
            throws IOException {
        for (float value : values) {
            output.writeFloat(value);
        }
    }

    private static float[] readFloats(DataInputStream input, int count) throws IOException {
        float[] values = new float[count];
        for (int index = 0; index < count; index++) {
            values[index] = input.readFloat();
        }
        return values;
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length goes out as one byte. The 1 to 128 bound matches readString, so every string
        // written can be read back.
        if (bytes.length == 0 || bytes.length > 128) {
            throw new IllegalArgumentException("Invalid multipart string length");
        }
        output.writeByte(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input) throws IOException {
        int length = input.readUnsignedByte();
        if (length == 0 || length > 128) {
            throw new IllegalArgumentException("Invalid multipart string length");
        }
        // length is at most 128 here, so this allocation stays small whatever the stream claims.
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Malformed UTF-8 does not survive a decode/encode round trip unchanged.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Invalid UTF-8 in multipart definition");
        }
        return value;
    }

    /**
     * Same 1 to 128 UTF-8 byte bound as writeString, checked up front so encode fails before
     * writing anything.
     */
    private static void validateName(String value) {
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        if (length == 0 || length > 128) {
            throw new IllegalArgumentException("Invalid multipart bone name length");
        }
    }

    private static void validatePositiveFinite(float value) {
        // Dimensions must lie in (0, 1024]. NaN and infinities fail isFinite; for example, 0 and
        // 1024.5 are rejected while 1024 passes.
        if (!Float.isFinite(value) || value <= 0.0F || value > 1024.0F) {
            throw new IllegalArgumentException("Invalid multipart dimension");
        }
    }

    private static void validateFinite(float value) {
        // Offsets and quaternion components must be finite, with magnitude no larger than
        // 1.048576E6.
        if (!Float.isFinite(value) || Math.abs(value) > 1.048576E6F) {
            throw new IllegalArgumentException("Invalid multipart value");
        }
    }

    private static void validateQuaternion(float x, float y, float z, float w) {
        validateFinite(x);
        validateFinite(y);
        validateFinite(z);
        validateFinite(w);
        // Only a loose length check: a squared length in [0.25, 4] means a length between 0.5 and
        // 2. For example, (0,0,0,1) gives 1 and passes, while (0,0,0,0.4) gives 0.16 and fails. No
        // normalising happens here.
        float lengthSquared = x * x + y * y + z * z + w * w;
        if (lengthSquared < 0.25F || lengthSquared > 4.0F) {
            throw new IllegalArgumentException("Invalid multipart quaternion length");
        }
    }
}
