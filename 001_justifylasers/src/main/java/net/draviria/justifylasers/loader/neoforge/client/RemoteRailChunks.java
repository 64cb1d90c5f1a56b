package net.draviria.justifylasers.loader.neoforge.client;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Client chunk hooks for retaining chunks that carry rail.
 */
public interface RemoteRailChunks {

    /** Retain this chunk for its rail. */
    void justifyRetainRail(LevelChunk chunk);

    /** Retains the chunk at this position if needed. */
    boolean justifyRetainIfNeeded(ChunkPos pos);

    /** Called when this chunk would unload. @return {@code true} to keep it instead of unloading. */
    boolean justifyRetainOnUnload(LevelChunk chunk);
}
