// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: the loot tables a server reads from its data packs.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The loaded loot tables; a table no data pack holds reads as the empty table. */
    public record Holder(Registry<LootTable> lootTables) {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = lootTables.getValue(key.identifier());
            return table == null ? LootTable.EMPTY : table;
        }
    }
}
