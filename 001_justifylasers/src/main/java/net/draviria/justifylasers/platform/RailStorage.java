/*
 * Keeps one RailPositions per server level in the level's saved-data storage. It converts to and
 * from a CompoundTag through the positions' read and write methods.
 */
package net.draviria.justifylasers.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.mover.RailPositions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persists rail positions with the level. */
public final class RailStorage extends SavedData {
    public final RailPositions data = new RailPositions();

    public static RailStorage get(ServerLevel world) {
        Codec<RailStorage> codec = CompoundTag.CODEC.xmap(tag -> {
            RailStorage result = new RailStorage();
            result.data.read(tag);
            return result;
        }, value -> value.data.write(new CompoundTag()));
        // The type is rebuilt on each call. computeIfAbsent returns the storage kept under this
        // id, or makes one with empty positions through the no-arg constructor.
        var type = new SavedDataType<>(Identifier.withDefaultNamespace("justify_rail_positions"),
            RailStorage::new, codec, null);
        return world.getDataStorage().computeIfAbsent(type);
    }
}
