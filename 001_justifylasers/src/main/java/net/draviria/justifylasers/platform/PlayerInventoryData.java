/*
 * Converts a player inventory to and from a ListTag of slot-numbered item entries. It does this
 * through a temporary tag output or input under the key Inventory. Saving skips empty slots, and
 * loading clears the inventory first, so slots missing from the list end up empty. The overloads
 * without a lookup take registries from the inventory's player.
 */
package net.draviria.justifylasers.platform;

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
 * Saves and restores a player's full inventory as a slot-indexed item list.
 */
public final class PlayerInventoryData {
    public static ListTag save(Inventory inventory) {
        return save(inventory, inventory.player.registryAccess());
    }

    public static ListTag save(Inventory inventory, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Inventory", ItemStackWithSlot.CODEC);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Only occupied slots are written, so the list length equals the number of non-empty
            // slots.
            if (!stack.isEmpty()) {
                list.add(new ItemStackWithSlot(i, stack));
            }
        }
        // The list is read back out of the built root, so this key must match the one passed to
        // output.list.
        return output.buildResult().getListOrEmpty("Inventory");
    }

    public static void load(Inventory inventory, ListTag list) {
        load(inventory, list, inventory.player.registryAccess());
    }

    public static void load(Inventory inventory, ListTag list, HolderLookup.Provider registries) {
        inventory.clearContent();
        CompoundTag root = new CompoundTag();
        // Wrapping the list under the same key lets the codec-based list reader find it.
        root.put("Inventory", list);
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registries, root);
        for (ItemStackWithSlot item : input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC)) {
            int slot = item.slot();
            // Slots 100 to 103 map to 36 to 39, so 102 becomes 38, and slot 150 maps to 40.
            if (slot >= 100 && slot < 104) slot = 36 + (slot - 100); // armor
            else if (slot == 150) slot = 40; // offhand
            // Slots outside the inventory, including negative ones, are skipped rather than
            // raising an error.
            if (slot >= 0 && slot < inventory.getContainerSize()) {
                inventory.setItem(slot, item.stack());
            }
        }
    }

    private PlayerInventoryData() {
    }
}
