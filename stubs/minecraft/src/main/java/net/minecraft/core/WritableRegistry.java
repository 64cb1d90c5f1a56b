// Stand-in for Minecraft's net.minecraft.core.WritableRegistry: only the members the program calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry that takes new entries. */
public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);
}
