package net.draviria.justifylasers.loader.forge.client;

import net.minecraft.world.level.chunk.LevelChunk;

/** Keeps a chunk retained on the client for remote rail use. */
public interface RemoteRailChunks {
    /**
     * Holds the given chunk on the client for remote rail use.
     */
    void justifyRetainRail(LevelChunk chunk);
}
