/*
 * Wraps ContainerHelper item-list saving and loading so callers can work with either a ValueOutput
 * or a CompoundTag. The convenience constructors set one field and leave the other null.
 */
package net.draviria.justifylasers.platform;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

/** Writes item lists straight to a value output when one is given, otherwise into a compound tag. */
public record InventoryNbt(HolderLookup.Provider registries, ValueOutput output) {
    public InventoryNbt(HolderLookup.Provider registries) {
        this(registries, null);
    }

    public InventoryNbt(ValueOutput output) {
        this(null, output);
    }

    public void write(CompoundTag nbt, NonNullList<ItemStack> stacks) {
        // When an output is set, items go straight to it and nbt is left untouched.
        if (output != null) {
            ContainerHelper.saveAllItems(output, stacks);
        } else {
            // Otherwise a temporary output is built from registries, and its result is merged into
            // nbt, replacing any keys with the same name.
            TagValueOutput target = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
            ContainerHelper.saveAllItems(target, stacks);
            nbt.merge(target.buildResult());
        }
    }

    public void read(CompoundTag nbt, NonNullList<ItemStack> stacks) {
        // Reading always parses from nbt, using registries whether or not output is set.
        ContainerHelper.loadAllItems(
                TagValueInput.create(ProblemReporter.DISCARDING, registries, nbt), stacks);
    }
}
