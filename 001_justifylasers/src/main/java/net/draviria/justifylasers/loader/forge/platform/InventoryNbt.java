/*
 * Carries the registry lookup that item-stack serialization needs, so block entities can save and
 * load an item list through ContainerHelper without passing the provider on each call.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public record InventoryNbt(HolderLookup.Provider registries) {
    public void write(CompoundTag nbt, NonNullList<ItemStack> stacks) { ContainerHelper.saveAllItems(nbt, stacks, registries); }
    public void read(CompoundTag nbt, NonNullList<ItemStack> stacks) { ContainerHelper.loadAllItems(nbt, stacks, registries); }
}
