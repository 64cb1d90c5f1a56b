package net.draviria.justifylasers.energy;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * An item that stores energy, kept in the stack's custom data. Other mods charge it through
 * PlatformTabletEnergy.
 */
public interface RechargeableItem {
    /** Most energy one item of this kind holds. */
    int energyCapacity();

    static int capacity(ItemStack stack) {
        return stack.getItem() instanceof RechargeableItem item ? Math.max(0, item.energyCapacity()) : 0;
    }

    /** Stored energy, clamped to 0..capacity whatever the data says. */
    static int stored(ItemStack stack) {
        return Math.max(0, Math.min(capacity(stack), GameVersion.itemData(stack).getIntOr("Energy", 0)));
    }

    /** Adds up to amount and returns what fits; with simulate the stack is left unchanged. */
    static int receive(ItemStack stack, int amount, boolean simulate) {
        int stored = stored(stack);
        int accepted = Math.max(0, Math.min(amount, capacity(stack) - stored));
        if (!simulate && accepted > 0) {
            CompoundTag data = GameVersion.itemData(stack);
            data.putInt("Energy", stored + accepted);
            GameVersion.setItemData(stack, data);
        }
        return accepted;
    }
}
