// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: chunk access on top of block, collision and signal reads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface LevelReader extends CollisionGetter, SignalGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    boolean hasChunk(int x, int z);

    RegistryAccess registryAccess();

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
