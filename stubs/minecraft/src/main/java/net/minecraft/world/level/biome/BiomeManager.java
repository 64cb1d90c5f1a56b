// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: passed to chunk generators.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
