/*
 * Keeps one GelPaint per server level in the level's saved data, built empty or read from the
 * stored tag on the first lookup, and written back through GelPaint when the level saves.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.draviria.justifylasers.loader.forge.gel.GelPaint;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class GelStorage extends SavedData {
    public final GelPaint data = new GelPaint();

    public static GelStorage get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(new Factory<>(GelStorage::new, (tag, registries) -> {
            var result = new GelStorage();
            // Unlike the portal and rail storages, reading gel needs the level, which this loader
            // captures from the get argument.
            result.data.read(tag, world);
            return result;
        }, null), "justify_portal_gel");
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return data.write(tag); }
}
