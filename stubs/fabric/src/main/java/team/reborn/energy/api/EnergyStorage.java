// Stand-in for Team Reborn Energy's team.reborn.energy.api.EnergyStorage: only the members the program calls.
package team.reborn.energy.api;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface EnergyStorage {
    long insert(long maxAmount, TransactionContext transaction);

    long extract(long maxAmount, TransactionContext transaction);

    boolean supportsExtraction();

    long getAmount();

    long getCapacity();
}
