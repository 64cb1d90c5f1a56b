// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    /**
     * Takes no climate sampler, unlike the game's.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biome;
    }
}
