/*
 * Holds the per-level GelPaint as saved data. get either returns the instance already loaded for
 * the level, decodes it from the saved compound, or creates an empty one.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.loader.neoforge.gel.GelPaint;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Gel-paint storage ({@code justify_portal_gel}). */
public final class GelStorage extends SavedData {
    public final GelPaint data = new GelPaint();

    public static GelStorage get(ServerLevel world) {
        // GelPaint.read needs the level, so the codec is built on each call to capture it.
        Codec<GelStorage> codec = CompoundTag.CODEC.xmap(nbt -> {
            GelStorage storage = new GelStorage();
            storage.data.read(nbt, world);
            return storage;
        }, storage -> storage.data.write(new CompoundTag()));
        // The missing-file case uses GelStorage::new, which starts with an empty GelPaint.
        SavedDataType<GelStorage> type = new SavedDataType<>(Identifier.withDefaultNamespace("justify_portal_gel"), GelStorage::new, codec, null);
        return world.getDataStorage().computeIfAbsent(type);
    }
}
