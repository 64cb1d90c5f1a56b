// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only the members the program calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * A growable big-endian byte buffer with separate read and write positions. A buffer made from another
 * one shares its bytes and positions.
 */
public class FriendlyByteBuf {
    /** The bytes and positions, shared by wrapping buffers. */
    private static final class Storage {
        byte[] data = new byte[64];
        int readerIndex;
        int writerIndex;
    }

    private final Storage storage;

    public FriendlyByteBuf() {
        this.storage = new Storage();
    }

    public FriendlyByteBuf(FriendlyByteBuf source) {
        this.storage = source.storage;
    }

    private void ensureWritable(int count) {
        if (storage.writerIndex + count > storage.data.length) {
            storage.data = Arrays.copyOf(storage.data, Math.max(storage.data.length * 2, storage.writerIndex + count));
        }
    }

    private int take(int count) {
        if (storage.readerIndex + count > storage.writerIndex) {
            throw new IndexOutOfBoundsException("Reading " + count + " bytes at " + storage.readerIndex
                + " exceeds written " + storage.writerIndex);
        }
        int at = storage.readerIndex;
        storage.readerIndex += count;
        return at;
    }

    public FriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        storage.data[storage.writerIndex++] = (byte) value;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, storage.data, storage.writerIndex, bytes.length);
        storage.writerIndex += bytes.length;
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public FriendlyByteBuf writeShort(int value) {
        return writeByte(value >> 8).writeByte(value);
    }

    public FriendlyByteBuf writeInt(int value) {
        return writeShort(value >> 16).writeShort(value);
    }

    public FriendlyByteBuf writeLong(long value) {
        return writeInt((int) (value >> 32)).writeInt((int) value);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    /** How many written bytes are left to read. */
    public int readableBytes() {
        return storage.writerIndex - storage.readerIndex;
    }

    public byte readByte() {
        return storage.data[take(1)];
    }

    public void readBytes(byte[] target) {
        System.arraycopy(storage.data, take(target.length), target, 0, target.length);
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** 7 bits per byte, low bits first; the high bit marks that more bytes follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < values.length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] readByteArray() {
        byte[] bytes = new byte[readVarInt()];
        readBytes(bytes);
        return bytes;
    }

    /** UTF-8 bytes after their count. */
    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, Short.MAX_VALUE);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return readUtf(Short.MAX_VALUE);
    }

    public String readUtf(int maxLength) {
        String text = new String(readByteArray(), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalStateException("The received string is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        return writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }
}
