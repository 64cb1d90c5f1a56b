// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: only the members the program calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void store(MapCodec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    interface TypedOutputList<T> {
        void add(T value);
    }
}
