/*
 * Gives each level its GelPaint state, loaded or created through the level's saved-data storage
 * under the id justify_portal_gel.
 */
package net.draviria.justifylasers.platform;

import com.mojang.serialization.Codec;

import net.draviria.justifylasers.gel.GelPaint;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved data holding a level's {@link GelPaint}, stored as a single compound tag.
 */
public final class GelStorage extends SavedData {
    public final GelPaint data = new GelPaint();

    public static GelStorage get(ServerLevel world) {
        // The codec is rebuilt on each call so that reading can pass this world to GelPaint.read.
        // Writing serializes into a fresh compound tag.
        Codec<GelStorage> codec = CompoundTag.CODEC.xmap(tag -> {
            GelStorage result = new GelStorage();
            result.data.read(tag, world);
            return result;
        }, value -> value.data.write(new CompoundTag()));
        // GelStorage::new lets computeIfAbsent create an empty instance when nothing has been
        // saved yet.
        SavedDataType<GelStorage> type = new SavedDataType<>(Identifier.withDefaultNamespace("justify_portal_gel"),
                GelStorage::new, codec, null);
        return world.getDataStorage().computeIfAbsent(type);
    }
}
