// Stand-in for Minecraft's net.minecraft.world.ItemStackWithSlot: only the members the program calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = CompoundTag.CODEC.xmap(
            tag -> new ItemStackWithSlot(tag.getByteOr("Slot", (byte) 0) & 255, ItemStack.parse(tag)),
            entry -> {
                CompoundTag tag = entry.stack.save();
                tag.putByte("Slot", (byte) entry.slot);
                return tag;
            });

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
