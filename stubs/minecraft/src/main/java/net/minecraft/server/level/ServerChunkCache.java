// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a server level's chunks, generator and chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /**
     * Ignores status and load and gives the level's chunk; Minecraft gives null for an unloaded
     * chunk when load is false.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.getChunk(x, z);
    }

    /** Every chunk stays loaded, so a ticket changes nothing. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }
}
