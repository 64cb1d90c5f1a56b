// Stand-in for Minecraft's net.minecraft.core.dispenser.DispenseItemBehavior: only the members the program calls.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/** What a dispenser does with an item; returns what stays in the slot. */
public interface DispenseItemBehavior {
    ItemStack dispense(BlockSource source, ItemStack stack);
}
