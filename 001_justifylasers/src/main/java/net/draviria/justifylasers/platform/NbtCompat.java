package net.draviria.justifylasers.platform;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Helpers for reading and writing compound tags through the value input/output API.
 */
public final class NbtCompat {
    /** Stores a compound tag's entries inline in a value output. */
    public static final MapCodec<CompoundTag> MAP_CODEC = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    /** The input's fields as a compound tag, or an empty tag. */
    public static CompoundTag readRoot(ValueInput input) {
        // assumeMapUnsafe needs the value to encode as a map, which a compound tag does.
        return input.read(MAP_CODEC).orElseGet(CompoundTag::new);
    }

    /** Fills a new compound tag and stores its entries in the output. */
    public static void writeRoot(ValueOutput output, Consumer<CompoundTag> write) {
        CompoundTag tag = new CompoundTag();
        write.accept(tag);
        output.store(MAP_CODEC, tag);
    }

    /** Type 99 matches any numeric tag. */
    public static boolean contains(CompoundTag tag, String key, int type) {
        // A missing key gives false.
        Tag value = tag.get(key);
        return value != null && (type == 99 ? value instanceof NumericTag : value.getId() == type);
    }

    /**
     * If any element differs from elementType, the result is a new empty list, never a mixed one.
     * An absent key also gives an empty list.
     */
    public static ListTag list(CompoundTag tag, String key, int elementType) {
        ListTag list = tag.getListOrEmpty(key);
        for (Tag value : list) {
            if (value.getId() != elementType) return new ListTag();
        }
        return list;
    }

    private NbtCompat() {
    }
}
