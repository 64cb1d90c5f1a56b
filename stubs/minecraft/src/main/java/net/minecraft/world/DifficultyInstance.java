// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: only the members the program calls.
package net.minecraft.world;

/** The difficulty at one place and time, handed to a mob's spawn setup. */
public record DifficultyInstance(Difficulty difficulty, long levelTime, long chunkInhabitedTime, float moonBrightness) {
}
