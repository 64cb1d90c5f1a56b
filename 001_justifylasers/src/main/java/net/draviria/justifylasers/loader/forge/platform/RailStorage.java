/*
 * Applies the same saved-data pattern to RailPositions: get returns the level's single instance,
 * building it empty or from the stored tag, and save writes it back through RailPositions.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.draviria.justifylasers.loader.forge.mover.RailPositions;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class RailStorage extends SavedData {
    public final RailPositions data = new RailPositions();

    /**
     * With a null data-fix type, stored tags are loaded as they are, without conversion.
     */
    public static RailStorage get(ServerLevel world) { return world.getDataStorage().computeIfAbsent(new Factory<>(RailStorage::new, (tag, registries) -> { var result = new RailStorage(); result.data.read(tag); return result; }, null), "justify_rail_positions"); }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return data.write(tag); }
}
