// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: only the members the program calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeShort(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value) + "s";
    }
}
