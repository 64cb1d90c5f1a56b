package net.draviria.justifylasers.loader.neoforge.platform;

import net.draviria.justifylasers.loader.neoforge.energy.RechargeableItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An insert-only energy view over a rechargeable item stack held in an {@link ItemAccess}.
 *
 * <p>Charge is only accepted when the access holds exactly one item of the kind this view was
 * created for. The charged stack is written back through {@link ItemAccess#exchange}.
 */
public final class PlatformTabletEnergy implements EnergyHandler {
    private final ItemAccess access;
    /** The rechargeable item this view was created for; a different resource contributes nothing. */
    private final Item item;

    public PlatformTabletEnergy(ItemAccess access) {
        this.access = access;
        // The item is fixed at construction, so a later swap of the held resource makes the view
        // inert.
        this.item = access.getResource().getItem();
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        if (amount < 0) throw new IllegalArgumentException("Negative energy transfer");
        // The view refuses when the slot holds more than one item, so charge is never applied to a
        // whole stack at once.
        if (access.getAmount() != 1 || access.getResource().getItem() != item) return 0;

        ItemStack stack = access.getResource().toStack();
        int received = RechargeableItem.receive(stack, amount, false);
        // Charge counts only if exactly one charged item replaces the old one within the
        // transaction. Otherwise it reports 0 and the charged stack is discarded.
        return received > 0 && access.exchange(ItemResource.of(stack), 1, transaction) == 1 ? received : 0;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        if (amount < 0) throw new IllegalArgumentException("Negative energy transfer");
        // This view is insert-only, but negative amounts are still rejected, as in insert.
        return 0;
    }

    @Override
    public long getAmountAsLong() {
        // Unlike insert, this does not check the count, so a multi-item stack still reports one
        // item's charge.
        return access.getResource().getItem() == item
                ? RechargeableItem.stored(access.getResource().toStack()) : 0L;
    }

    @Override
    public long getCapacityAsLong() {
        return access.getResource().getItem() == item
                ? RechargeableItem.capacity(access.getResource().toStack()) : 0L;
    }
}
