// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only the members the program calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.RegistryOps;

/** Codecs' view of NBT: numbers keep their width, maps are compounds, int lists are int arrays. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag by the number's class, while Minecraft's createNumeric always gives a
        // DoubleTag and leaves other widths to createInt, createLong and the like.
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(value.doubleValue());
        };
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        return new ListTag(new ArrayList<>(values));
    }

    @Override
    public Tag createIntList(int[] values) {
        return new IntArrayTag(values);
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        return new CompoundTag(new LinkedHashMap<>(values));
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.box())
            : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag(String value) ? DataResult.success(value)
            : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag list ? DataResult.success(List.copyOf(list))
            : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<int[]> getIntArray(Tag input) {
        return input instanceof IntArrayTag array ? DataResult.success(array.getAsIntArray())
            : DataResult.error(() -> "Not an int array: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> entry : compound.entrySet()) map.put(entry.getKey(), entry.getValue());
        return DataResult.success(map);
    }

    /** Whether ops write NBT (possibly with registries), so that tags pass through unchanged. */
    static boolean isNbt(DynamicOps<?> ops) {
        return (ops instanceof RegistryOps<?> registryOps ? registryOps.delegate() : ops) == INSTANCE;
    }
}
