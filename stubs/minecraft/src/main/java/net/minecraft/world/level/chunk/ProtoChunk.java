// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: a chunk being generated, before it joins a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Holder<Biome> biome) {
        super(chunkPos, heightAccessor, biome);
    }
}
