// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; the binary form is the real NBT one.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public long getAsLong() {
        return data;
    }

    @Override
    public double getAsDouble() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(data);
    }

    /**
     * Gives only the digits, where the game's tag prints SNBT with a b suffix, as 5b.
     */
    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
