// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: 16x16x16 block states plus biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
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
        return !states.maybeHas(state -> !state.isAir());
    }

    /** The block states, as a chunk packet carries them. */
    public void write(FriendlyByteBuf buffer) {
        // Only the block states are written. Minecraft's section also writes its non-air block
        // count and its biomes.
        states.write(buffer);
    }

    public void read(FriendlyByteBuf buffer) {
        states.read(buffer);
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
