/*
 * Holds the per-level PortalData as saved data. get returns the instance already loaded for the
 * level, decodes it from the stored compound, or starts a new one.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.loader.neoforge.portal.PortalData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Portal storage ({@code justifylasers_portals}). */
public final class PortalStorage extends SavedData {
    public final PortalData data = new PortalData();

    public static PortalStorage get(ServerLevel world) {
        // The codec fills a fresh PortalStorage from the compound and writes its data back into a
        // new compound.
        Codec<PortalStorage> codec = CompoundTag.CODEC.xmap(nbt -> {
            PortalStorage storage = new PortalStorage();
            storage.data.read(nbt);
            return storage;
        }, storage -> storage.data.write(new CompoundTag()));
        SavedDataType<PortalStorage> type = new SavedDataType<>(Identifier.withDefaultNamespace("justifylasers_portals"), PortalStorage::new, codec, null);

        // The level's data storage caches the result, so repeated calls return the same instance.
        return world.getDataStorage().computeIfAbsent(type);
    }
}
