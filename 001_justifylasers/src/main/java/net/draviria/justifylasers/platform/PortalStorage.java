/*
 * Keeps one PortalData per server level in the level's saved-data storage. It converts to and from
 * a CompoundTag through the data's read and write methods.
 */
package net.draviria.justifylasers.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.portal.PortalData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persists portal data with the level. */
public final class PortalStorage extends SavedData {
    public final PortalData data = new PortalData();

    public static PortalStorage get(ServerLevel world) {
        Codec<PortalStorage> codec = CompoundTag.CODEC.xmap(tag -> {
            PortalStorage result = new PortalStorage();
            result.data.read(tag);
            return result;
        }, value -> value.data.write(new CompoundTag()));
        // The type is rebuilt on each call. computeIfAbsent returns the storage kept under this
        // id, or makes one with an empty PortalData through the no-arg constructor.
        var type = new SavedDataType<>(Identifier.withDefaultNamespace("justifylasers_portals"),
            PortalStorage::new, codec, null);
        return world.getDataStorage().computeIfAbsent(type);
    }
}
