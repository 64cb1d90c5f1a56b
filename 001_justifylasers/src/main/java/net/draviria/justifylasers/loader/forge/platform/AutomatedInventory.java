package net.draviria.justifylasers.loader.forge.platform;

import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Baseline automation policy for an inventory: every slot is exposed on every
 * face, insertion follows {@code canPlaceItem}, and any valid slot can be
 * extracted from.
 */
public interface AutomatedInventory extends WorldlyContainer {
    @Override
    default int[] getSlotsForFace(Direction side) {
        // Every slot from 0 to size minus 1 is offered on every face. An empty container gets an
        // empty array and exposes nothing.
        return IntStream.range(0, getContainerSize()).toArray();
    }

    @Override
    default boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    default boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // The stack and the face are ignored. Only the slot index is bounds-checked.
        return slot >= 0 && slot < getContainerSize();
    }
}
