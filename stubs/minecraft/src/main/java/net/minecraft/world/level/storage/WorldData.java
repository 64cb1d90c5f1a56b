// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only the members the program calls.
package net.minecraft.world.level.storage;

/** A saved world's settings. */
public interface WorldData {
    String getLevelName();
}
