/*
 * Holds the per-level RailPositions as saved data. get loads the stored compound into a new
 * tracker when one exists, and otherwise creates an empty one.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.loader.neoforge.mover.RailPositions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Rail-position tracker storage ({@code justify_rail_positions}). */
public final class RailStorage extends SavedData {
    public final RailPositions data = new RailPositions();

    public static RailStorage get(ServerLevel world) {
        // Unlike the gel storage, reading needs no level; the codec only maps the compound to and
        // from RailPositions.
        Codec<RailStorage> codec = CompoundTag.CODEC.xmap(nbt -> {
            RailStorage storage = new RailStorage();
            storage.data.read(nbt);
            return storage;
        }, storage -> storage.data.write(new CompoundTag()));
        SavedDataType<RailStorage> type = new SavedDataType<>(Identifier.withDefaultNamespace("justify_rail_positions"), RailStorage::new, codec, null);

        // computeIfAbsent keeps one instance per level for later calls.
        return world.getDataStorage().computeIfAbsent(type);
    }
}
