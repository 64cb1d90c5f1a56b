package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Helpers for reading and writing a root {@link CompoundTag} through {@link ValueInput}/{@link
 * ValueOutput}, plus typed lookups on compound tags.
 */
public final class NbtCompat {
    /** The {@link CompoundTag} map codec. */
    public static final MapCodec<CompoundTag> MAP_CODEC = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    /** Reads the root compound of {@code input}, or an empty one. */
    public static CompoundTag readRoot(ValueInput input) {
        // A missing or unreadable root gives an empty compound, never null.
        return input.read(MAP_CODEC).orElseGet(CompoundTag::new);
    }

    /** Builds a fresh root compound with {@code write} and stores it into {@code output}. */
    public static void writeRoot(ValueOutput output, Consumer<CompoundTag> write) {
        CompoundTag tag = new CompoundTag();
        write.accept(tag);
        // The compound's keys are stored directly in output, not nested under a field.
        output.store(MAP_CODEC, tag);
    }

    /**
     * Whether {@code tag} has {@code key} of the given type — an exact type for concrete tags, or
     * any numeric tag when {@code type} is 99.
     */
    public static boolean contains(CompoundTag tag, String key, int type) {
        Tag value = tag.get(key);
        // Missing keys are false for every type. With 99, any numeric tag matches, for example
        // both an int and a byte.
        return value != null && (type == 99 ? value instanceof NumericTag : value.getId() == type);
    }

    /**
     * Gets a list of a specific element type: returns the list when every element is of
     * {@code elementType}, otherwise an empty list.
     */
    public static ListTag list(CompoundTag tag, String key, int elementType) {
        // A missing key or a non-list value yields an empty list.
        ListTag list = tag.getListOrEmpty(key);
        for (Tag element : list) {
            // One mismatched element rejects the whole list. An empty list passes for every
            // element type.
            if (element.getId() != elementType)
                return new ListTag();
        }
        return list;
    }

    private NbtCompat() {
    }
}
