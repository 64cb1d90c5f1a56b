// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: 16x16x16 block states plus biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return states.getAndSet(x, y, z, state);
    }

    public boolean hasOnlyAir() {
        for (int i = 0; i < 4096; i++) if (!states.get(i & 15, i >> 8, (i >> 4) & 15).isAir()) return false;
        return true;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
