// Stand-in for Minecraft's net.minecraft.world.Difficulty: only the members the program calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
