// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: features are not placed.
package net.minecraft.world.level.biome;

public final class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings();

    private BiomeGenerationSettings() {
    }
}
