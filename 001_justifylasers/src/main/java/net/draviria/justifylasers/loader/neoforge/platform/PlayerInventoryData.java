package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Whole-inventory (de)serialization to a {@link ListTag} of slotted stacks.
 *
 * <p>Empty stacks are not written. Loading also accepts the legacy equipment indices
 * ({@code 100-103} armor, {@code 150} offhand) and remaps them to the {@code Inventory} indices
 * ({@code 36-39, 40}).
 */
public final class PlayerInventoryData {
    /** A {@link ListTag} of every non-empty slot of {@code inventory}. */
    public static ListTag save(Inventory inventory) {
        // Uses the owning player's registry access for component encoding.
        return save(inventory, inventory.player.registryAccess());
    }

    /** {@link #save(Inventory)} against an explicit registry context. */
    public static ListTag save(Inventory inventory, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        // The list is written under a temporary "Inventory" key and read back out of the built
        // root.
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Inventory", ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < inventory.getContainerSize(); ++slot) {
            ItemStack stack = inventory.getItem(slot);
            // Empty slots are skipped, so a fully empty inventory saves as an empty list.
            if (!stack.isEmpty()) list.add(new ItemStackWithSlot(slot, stack));
        }
        return output.buildResult().getListOrEmpty("Inventory");
    }

    /** Restores {@code list} (a {@link #save} result) into {@code inventory}, clearing it first. */
    public static void load(Inventory inventory, ListTag list) {
        load(inventory, list, inventory.player.registryAccess());
    }

    /** {@link #load(Inventory, ListTag)} against an explicit registry context. */
    public static void load(Inventory inventory, ListTag list, HolderLookup.Provider registries) {
        // The inventory is cleared first, so any slot absent from the list ends up empty.
        inventory.clearContent();
        // The list is wrapped under the same "Inventory" key so that the typed list reader can
        // decode it.
        CompoundTag root = new CompoundTag();
        root.put("Inventory", list);
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registries, root);
        for (ItemStackWithSlot entry : input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC)) {
            int slot = entry.slot();
            // Remap legacy equipment indices to the inventory slots.
            if (slot >= 100 && slot < 104) slot = 36 + slot - 100; // armor → 36-39
            else if (slot == 150) slot = 40; // offhand
            // Out-of-range slots are dropped silently. For example, 102 maps to 38, while 104
            // stays out of range and is dropped. A repeated slot overwrites the earlier entry.
            if (slot >= 0 && slot < inventory.getContainerSize()) inventory.setItem(slot, entry.stack());
        }
    }

    private PlayerInventoryData() {
    }
}
