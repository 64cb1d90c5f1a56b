// Stand-in for Minecraft's net.minecraft.WorldVersion: only the members the program calls.
package net.minecraft;

/** A version of the game, by name. */
public interface WorldVersion {
    String name();
}
