// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: only the members the program calls.
package net.minecraft.world.level.gamerules;

/** A named rule of a world, with its default value. */
public record GameRule<T>(String id, T defaultValue) {
}
