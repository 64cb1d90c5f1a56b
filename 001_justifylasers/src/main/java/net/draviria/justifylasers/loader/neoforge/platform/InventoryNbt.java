package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * An inventory serializer that writes either directly into a {@link ValueOutput} or into a
 * {@link CompoundTag}, and reads from a {@link CompoundTag}.
 */
public record InventoryNbt(HolderLookup.Provider registries, ValueOutput output) {
    /** A serializer that produces a {@link CompoundTag}. */
    public InventoryNbt(HolderLookup.Provider registries) {
        // A null output routes write through the buffered path, which fills the caller's compound.
        this(registries, null);
    }

    /** A serializer that writes directly into a {@link ValueOutput}. */
    public InventoryNbt(ValueOutput output) {
        // With an output set, write ignores its compound argument and writes items straight into
        // the output.
        this(null, output);
    }

    /** Writes {@code stacks} into the output if present, otherwise merges them into {@code nbt}. */
    public void write(CompoundTag nbt, NonNullList<ItemStack> stacks) {
        if (output != null) {
            ContainerHelper.saveAllItems(output, stacks);
            return;
        }

        // The buffer carries the registries so that item components can be encoded.
        TagValueOutput buffered = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ContainerHelper.saveAllItems(buffered, stacks);
        // Merging overwrites any existing key of the same name in nbt.
        nbt.merge(buffered.buildResult());
    }

    /** Reads {@code nbt} into {@code stacks}. */
    public void read(CompoundTag nbt, NonNullList<ItemStack> stacks) {
        ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, registries, nbt), stacks);
    }
}
