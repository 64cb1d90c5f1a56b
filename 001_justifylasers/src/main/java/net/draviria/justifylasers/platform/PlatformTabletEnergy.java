/*
 * Lets energy sources charge a RechargeableItem held in a transfer context. Each query first
 * checks that the context holds exactly one rechargeable item and reports zero otherwise.
 * Insertion charges a new stack of the current variant and then swaps it into the context inside
 * the caller's transaction.
 */
package net.draviria.justifylasers.platform;

import net.draviria.justifylasers.energy.RechargeableItem;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.item.ItemStack;

import team.reborn.energy.api.EnergyStorage;

/**
 * A rechargeable item exposed as an insert-only energy storage. Charging
 * exchanges the whole item through the container context, and only a single
 * item (amount 1) is accepted.
 */
public record PlatformTabletEnergy(ContainerItemContext context) implements EnergyStorage {
    private boolean valid() {
        return !context.getItemVariant().isBlank() && context.getItemVariant().getItem() instanceof RechargeableItem && context.getAmount() == 1;
    }

    @Override
    public long insert(long maximum, TransactionContext transaction) {
        StoragePreconditions.notNegative(maximum);
        if (!valid()) return 0;
        ItemStack stack = context.getItemVariant().toStack();
        // The maximum is clamped to int range, so 5,000,000,000 becomes 2,147,483,647.
        int accepted = RechargeableItem.receive(stack, (int) Math.min(maximum, Integer.MAX_VALUE), false);
        // Energy counts only if exactly one item is exchanged. Otherwise the charged stack is
        // discarded and zero is returned.
        return accepted > 0 && context.exchange(ItemVariant.of(stack), 1, transaction) == 1 ? accepted : 0;
    }

    @Override
    public long extract(long maximum, TransactionContext transaction) {
        StoragePreconditions.notNegative(maximum);
        // Extraction yields nothing, matching supportsExtraction.
        return 0;
    }

    @Override
    public boolean supportsExtraction() {
        return false;
    }

    @Override
    public long getAmount() {
        // Amount and capacity are read from a fresh stack on every call, so they follow the
        // context's current variant.
        return valid() ? RechargeableItem.stored(context.getItemVariant().toStack()) : 0;
    }

    @Override
    public long getCapacity() {
        return valid() ? RechargeableItem.capacity(context.getItemVariant().toStack()) : 0;
    }
}
