// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only the members the program calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binary NBT: a tag id byte, a name (empty here) and the payload. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeUnnamedTagWithFallback(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() == Tag.TAG_END) return;
        output.writeUTF("");
        tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        return readPayload(input, id, accounter, 0);
    }

    private static Tag readPayload(DataInput input, byte id, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // Minecraft charges each tag type its own size, with strings charged by length; here every
        // payload costs a flat 8 bytes, plus 4 or 8 per array element.
        accounter.accountBytes(8);
        return switch (id) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(input.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[input.readInt()];
                accounter.accountBytes(4L * data.length);
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] data = new long[input.readInt()];
                accounter.accountBytes(8L * data.length);
                for (int i = 0; i < data.length; i++) data[i] = input.readLong();
                yield new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                byte type = input.readByte();
                int size = input.readInt();
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    Tag element = readPayload(input, type, accounter, depth + 1);
                    // Mixed lists are stored as compounds holding one unnamed entry.
                    if (element instanceof CompoundTag wrapper && wrapper.size() == 1 && wrapper.contains("")) {
                        element = wrapper.get("");
                    }
                    list.add(element);
                }
                yield new ListTag(list);
            }
            case Tag.TAG_COMPOUND -> {
                Map<String, Tag> tags = new LinkedHashMap<>();
                for (byte type; (type = input.readByte()) != Tag.TAG_END; ) {
                    String name = input.readUTF();
                    tags.put(name, readPayload(input, type, accounter, depth + 1));
                }
                yield new CompoundTag(tags);
            }
            // Byte arrays (id 7) land here as invalid, unlike Minecraft, which reads them.
            default -> throw new IOException("Invalid tag id: " + id);
        };
    }
}
