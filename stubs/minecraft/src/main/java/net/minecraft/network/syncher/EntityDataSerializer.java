// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: only the members the program calls.
package net.minecraft.network.syncher;

/** How a synched value is copied, so a stored value is not changed through the caller's reference. */
public interface EntityDataSerializer<T> {
    T copy(T value);
}
