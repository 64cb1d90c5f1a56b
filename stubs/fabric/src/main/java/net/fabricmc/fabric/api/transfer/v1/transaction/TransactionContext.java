// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext: only passed through.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
}
