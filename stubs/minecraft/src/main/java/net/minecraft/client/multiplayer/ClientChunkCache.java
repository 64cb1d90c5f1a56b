// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only the members the program calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The chunks the server has sent, within the view square around the view centre (view distance plus 3 chunks).
 * Loading and dropping chunks, and sections turning empty or not, are noted in the update sets until the next
 * flipUpdateTrackingSets, which the level extractor calls once it has read them for a frame.
 */
public class ClientChunkCache {
    private final ClientLevel level;
    private final EmptyLevelChunk emptyChunk;
    private final LevelLightEngine lightEngine;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final LongSet addedLoadedChunks = new LongOpenHashSet();
    private final LongSet removedLoadedChunks = new LongOpenHashSet();
    private final LongSet addedEmptySections = new LongOpenHashSet();
    private final LongSet removedEmptySections = new LongOpenHashSet();
    private int centerX;
    private int centerZ;
    private int radius;

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        this.emptyChunk = new EmptyLevelChunk(level, new ChunkPos(0, 0));
        this.lightEngine = new LevelLightEngine(level);
        this.radius = Math.max(2, viewDistance) + 3;
    }

    /** The chunk at (x, z); a missing one is the shared empty chunk when create is set, else null. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        return chunk != null ? chunk : create ? emptyChunk : null;
    }

    /** Loads the chunk data the server sent into the chunk at (x, z), made if new; null outside the view. */
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        if (!inRange(x, z)) return null;
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = chunks.computeIfAbsent(key, ignored -> new LevelChunk(level, new ChunkPos(x, z)));
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
        removedLoadedChunks.remove(key);
        addedLoadedChunks.add(key);
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            onSectionEmptinessChanged(x, chunk.getSectionYFromSectionIndex(i), z, sections[i].hasOnlyAir());
        }
        level.onChunkLoaded(new ChunkPos(x, z));
        return chunk;
    }

    public void drop(ChunkPos pos) {
        LevelChunk chunk = chunks.remove(pos.pack());
        if (chunk == null) return;
        addedLoadedChunks.remove(pos.pack());
        removedLoadedChunks.add(pos.pack());
        level.unload(chunk);
    }

    public void updateViewCenter(int x, int z) {
        centerX = x;
        centerZ = z;
        dropOutOfRange();
    }

    public void updateViewRadius(int distance) {
        radius = Math.max(2, distance) + 3;
        dropOutOfRange();
    }

    private boolean inRange(int x, int z) {
        return Math.abs(x - centerX) <= radius && Math.abs(z - centerZ) <= radius;
    }

    private void dropOutOfRange() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!inRange(chunk.getPos().x(), chunk.getPos().z())) drop(chunk.getPos());
        }
    }

    public void onSectionEmptinessChanged(int x, int y, int z, boolean empty) {
        long key = SectionPos.asLong(x, y, z);
        (empty ? removedEmptySections : addedEmptySections).remove(key);
        (empty ? addedEmptySections : removedEmptySections).add(key);
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
    }

    /** Ends the current round of update tracking: the sets start empty again. */
    public void flipUpdateTrackingSets() {
        addedLoadedChunks.clear();
        removedLoadedChunks.clear();
        addedEmptySections.clear();
        removedEmptySections.clear();
    }

    public LongSet addedLoadedChunks() {
        return addedLoadedChunks;
    }

    public LongSet removedLoadedChunks() {
        return removedLoadedChunks;
    }

    public LongSet addedEmptySections() {
        return addedEmptySections;
    }

    public LongSet removedEmptySections() {
        return removedEmptySections;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Every chunk held, for ticking their block entities. */
    Iterable<LevelChunk> chunks() {
        return chunks.values();
    }
}
