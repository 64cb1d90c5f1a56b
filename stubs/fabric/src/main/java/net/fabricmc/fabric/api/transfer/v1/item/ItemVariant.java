// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.ItemVariant: an item with its components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Equal only to itself here, while Fabric's variants are equal when their item and components
 * match.
 */
public final class ItemVariant {
    private final ItemStack stack;

    private ItemVariant(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemVariant of(ItemStack stack) {
        return new ItemVariant(stack.copyWithCount(1));
    }

    public boolean isBlank() {
        return stack.isEmpty();
    }

    public Item getItem() {
        return stack.getItem();
    }

    public ItemStack toStack() {
        return stack.copy();
    }
}
