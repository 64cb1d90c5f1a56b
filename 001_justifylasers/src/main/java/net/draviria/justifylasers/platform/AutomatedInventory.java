/*
 * Lets a container expose every slot on every side, with insertion following the container's own
 * slot rules and extraction allowed from any slot in range.
 */
package net.draviria.justifylasers.platform;

import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

public interface AutomatedInventory extends WorldlyContainer {
    @Override
    default int[] getSlotsForFace(Direction side) {
        return IntStream.range(0, getContainerSize()).toArray();
    }

    @Override
    default boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    default boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Taking depends only on the slot index being in range, so neither the stack nor the side
        // can block extraction.
        return slot >= 0 && slot < getContainerSize();
    }
}
