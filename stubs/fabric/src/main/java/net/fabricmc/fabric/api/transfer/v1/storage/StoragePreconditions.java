// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions: only the members the program calls.
package net.fabricmc.fabric.api.transfer.v1.storage;

public final class StoragePreconditions {
    private StoragePreconditions() {
    }

    public static void notNegative(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount may not be negative, but it is: " + amount);
        }
    }
}
