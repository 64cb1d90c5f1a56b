/*
 * Keeps one dropper delivery ledger per server, saved as world data. The codec turns the whole
 * saved compound into a ledger and writes it back the same way.
 */
package net.draviria.justifylasers.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.dropper.DropperLedger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DropperStorage extends SavedData {
    public final DropperLedger data = new DropperLedger();

    public static DropperStorage get(ServerLevel world) {
        // The codec is rebuilt on each call. It is only used when the saved data is read or
        // written.
        Codec<DropperStorage> codec = CompoundTag.CODEC.xmap(tag -> {
            DropperStorage storage = new DropperStorage();
            storage.data.read(tag);
            return storage;
        }, storage -> storage.data.write(new CompoundTag()));
        SavedDataType<DropperStorage> type = new SavedDataType<>(
                Identifier.withDefaultNamespace("justifylasers_dropper_deliveries"),
                DropperStorage::new,
                codec,
                null);
        // Storage always comes from the overworld, so every dimension shares one ledger.
        return world.getServer().overworld().getDataStorage().computeIfAbsent(type);
    }
}
