/*
 * Keeps the dropper delivery ledger as saved data. get returns the single stored instance,
 * creating an empty one or filling a new ledger from the saved tag, and save writes the ledger
 * back into the tag.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.draviria.justifylasers.loader.forge.dropper.DropperLedger;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data holding the dropper delivery ledger, stored once in the
 * overworld's data storage as a tag.
 */
public final class DropperStorage extends SavedData {
    public final DropperLedger data = new DropperLedger();

    public static DropperStorage get(ServerLevel level) {
        // Always uses the overworld's storage under a fixed key, so calls from any dimension share
        // one ledger.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                DropperStorage::new,
                (tag, registries) -> {
                    var result = new DropperStorage();
                    result.data.read(tag);
                    return result;
                },
                null), "justifylasers_dropper_deliveries");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return data.write(tag);
    }
}
