// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor: extracts the camera into the level render state and tracks dirty sections.
package net.minecraft.client.renderer.extract;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.ChunkLoadingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.packs.resources.ResourceManager;

public class LevelExtractor {
    private final LevelRenderState levelRenderState;
    private final LongOpenHashSet dirtySections = new LongOpenHashSet();
    private ClientLevel level;

    public LevelExtractor(Minecraft minecraft, LevelRenderState levelRenderState, LevelRenderer levelRenderer) {
        this.levelRenderState = levelRenderState;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        dirtySections.clear();
    }

    public void onResourceManagerReload(ResourceManager resources) {
    }

    public void extract(DeltaTracker ticks, Camera camera, float delta) {
        camera.extractRenderState(levelRenderState.cameraRenderState, delta);
        if (level != null) {
            // The frame takes the chunk and section changes since the last one, then the cache starts new sets.
            ClientChunkCache chunks = level.getChunkSource();
            ChunkLoadingRenderState updates = levelRenderState.chunkLoadingRenderState;
            updates.addedEmptySections = new LongOpenHashSet(chunks.addedEmptySections());
            updates.removedEmptySections = new LongOpenHashSet(chunks.removedEmptySections());
            updates.addedLoadedChunks = new LongOpenHashSet(chunks.addedLoadedChunks());
            updates.removedLoadedChunks = new LongOpenHashSet(chunks.removedLoadedChunks());
            chunks.flipUpdateTrackingSets();
        }
        extractBlockOutline(camera);
    }

    private void extractBlockOutline(Camera camera) {
    }

    public void setSectionDirty(int x, int y, int z) {
        setSectionDirty(x, y, z, false);
    }

    private void setSectionDirty(int x, int y, int z, boolean playerChanged) {
        dirtySections.add(SectionPos.asLong(x, y, z));
    }

    public void setBlockDirty(BlockPos pos, boolean playerChanged) {
        setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    public void setBlocksDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        setSectionRangeDirty(x0 - 1 >> 4, y0 - 1 >> 4, z0 - 1 >> 4, x1 + 1 >> 4, y1 + 1 >> 4, z1 + 1 >> 4);
    }

    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
        setSectionRangeDirty(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    public void setSectionRangeDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) setSectionDirty(x, y, z, false);
            }
        }
    }

    public String sectionStatistics() {
        return "dirty sections: " + dirtySections.size();
    }

    public int countRenderedSections() {
        return 0;
    }
}
