/*
 * Lets automation reach every slot from every side. Inserting defers to the container's own
 * canPlaceItem check, and taking is allowed from any slot in range.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

public interface AutomatedInventory extends WorldlyContainer {
    default int[] getSlotsForFace(Direction side) {
        return IntStream.range(0, getContainerSize()).toArray();
    }

    default boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    default boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 0 && slot < getContainerSize();
    }
}
