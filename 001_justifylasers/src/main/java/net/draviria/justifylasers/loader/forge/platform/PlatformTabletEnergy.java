/*
 * Exposes a rechargeable item stack as a Forge energy store that only takes energy in, passing
 * amounts, stored energy and capacity through to RechargeableItem.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.draviria.justifylasers.loader.forge.energy.RechargeableItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.energy.IEnergyStorage;

public record PlatformTabletEnergy(ItemStack stack) implements IEnergyStorage {
    @Override public int receiveEnergy(int amount, boolean simulate) { return RechargeableItem.receive(stack, amount, simulate); }
    @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
    @Override public int getEnergyStored() { return RechargeableItem.stored(stack); }
    @Override public int getMaxEnergyStored() { return RechargeableItem.capacity(stack); }
    @Override public boolean canExtract() { return false; }
    /**
     * Only a stack of exactly one item reports it can receive; a count of 0 or of 2 and more
     * reports false.
     */
    @Override public boolean canReceive() { return stack.getCount() == 1; }
}
