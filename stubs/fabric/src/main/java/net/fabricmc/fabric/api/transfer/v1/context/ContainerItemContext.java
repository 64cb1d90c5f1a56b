// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext: only the members the program calls.
package net.fabricmc.fabric.api.transfer.v1.context;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface ContainerItemContext {
    ItemVariant getItemVariant();

    long getAmount();

    /** Swaps {@code maxAmount} of the held item for {@code newVariant}; returns how many were exchanged. */
    long exchange(ItemVariant newVariant, long maxAmount, TransactionContext transaction);
}
