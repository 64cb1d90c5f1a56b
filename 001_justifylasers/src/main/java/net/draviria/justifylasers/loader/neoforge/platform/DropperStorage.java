/*
 * Persists a DropperLedger as saved data, converting it to and from a compound tag through the
 * codec built in get.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.loader.neoforge.dropper.DropperLedger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** One server-wide record of dropper deliveries, kept with the overworld. */
public final class DropperStorage extends SavedData {
    public final DropperLedger data = new DropperLedger();

    public static DropperStorage get(ServerLevel world) {
        // Loading builds a fresh storage and fills its ledger from the tag. Saving writes the
        // ledger into a new empty tag.
        Codec<DropperStorage> codec = CompoundTag.CODEC.xmap(
                tag -> {
                    DropperStorage result = new DropperStorage();
                    result.data.read(tag);
                    return result;
                },
                storage -> storage.data.write(new CompoundTag())
        );
        SavedDataType<DropperStorage> type = new SavedDataType<>(
                Identifier.withDefaultNamespace("justifylasers_dropper_deliveries"),
                DropperStorage::new,
                codec,
                null
        );
        // This always uses the overworld's storage, whatever level is passed, so every dimension
        // shares one instance. DropperStorage::new supplies an empty ledger when none is saved
        // yet.
        return world.getServer().overworld().getDataStorage().computeIfAbsent(type);
    }

}
