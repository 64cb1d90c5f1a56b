package net.draviria.justifylasers.client;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Client retention hooks used around chunk processing. */
public interface RemoteRailChunks {
    /**
     * Prefixed names keep these hooks from clashing with implementing classes.
     */
    void justifyRetainRail(LevelChunk chunk);

    boolean justifyRetainIfNeeded(ChunkPos pos);

    boolean justifyRetainOnUnload(LevelChunk chunk);
}
