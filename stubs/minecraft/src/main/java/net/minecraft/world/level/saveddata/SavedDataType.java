// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: a saved data's id, factory and codec.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** dataFixType stands for the game's data fixer type; nothing is upgraded here. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
