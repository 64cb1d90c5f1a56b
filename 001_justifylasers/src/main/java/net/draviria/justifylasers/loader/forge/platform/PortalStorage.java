/*
 * Keeps one PortalData per server level in saved data under its own key, created empty or read
 * from the stored tag on the first get call, and written back through PortalData when the level
 * saves.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.draviria.justifylasers.loader.forge.portal.PortalData;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PortalStorage extends SavedData {
    public final PortalData data = new PortalData();

    public static PortalStorage get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(new Factory<>(PortalStorage::new, (tag, registries) -> {
            var result = new PortalStorage();
            // PortalData reads from the tag alone, without the level.
            result.data.read(tag);
            return result;
        }, null), "justifylasers_portals");
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return data.write(tag); }
}
