// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor: extracts the camera, entities and block entities into the level render state and tracks dirty sections.
package net.minecraft.client.renderer.extract;

import java.util.List;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.ChunkLoadingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

public class LevelExtractor {
    private final Minecraft minecraft;
    private final LevelRenderState levelRenderState;
    private final LongOpenHashSet dirtySections = new LongOpenHashSet();
    private ClientLevel level;

    public LevelExtractor(Minecraft minecraft, LevelRenderState levelRenderState, LevelRenderer levelRenderer) {
        this.minecraft = minecraft;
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
        extractEntities(camera, delta);
        extractBlockEntities(camera, delta);
        extractBlockOutline(camera);
    }

    /**
     * Every entity of the level within the render distance (in blocks, horizontally) of the camera, through the entity
     * render dispatcher; the camera's own entity only when the camera is detached from it.
     */
    private void extractEntities(Camera camera, float delta) {
        levelRenderState.entityRenderStates.clear();
        if (level == null) return;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(camera, minecraft.crosshairPickEntity);
        double reach = minecraft.options.getEffectiveRenderDistance() * 16.0;
        Vec3 eye = camera.position();
        for (Entity entity : level.entitiesForRendering()) {
            // Entities are kept by horizontal distance alone, where Minecraft's renderer also
            // tests each one against the view frustum through the dispatcher's shouldRender.
            if (entity.isRemoved() || entity == camera.entity() && !camera.isDetached()) continue;
            Vec3 at = entity.getPosition(delta);
            double dx = at.x - eye.x, dz = at.z - eye.z;
            if (dx * dx + dz * dz > reach * reach) continue;
            levelRenderState.entityRenderStates.add(dispatcher.extractEntity(entity, delta));
        }
    }

    /**
     * Every block entity in the chunks within the render distance of the camera's chunk, through the block entity
     * render dispatcher (which keeps those its type's renderer draws, within that renderer's view distance).
     */
    private void extractBlockEntities(Camera camera, float delta) {
        levelRenderState.blockEntityRenderStates.clear();
        if (level == null) return;
        BlockEntityRenderDispatcher dispatcher = minecraft.getBlockEntityRenderDispatcher();
        dispatcher.prepare(camera.position());
        int distance = minecraft.options.getEffectiveRenderDistance();
        BlockPos center = camera.blockPosition();
        // Every full chunk in the square around the camera's chunk is scanned, where Minecraft
        // takes block entities from the visible compiled sections.
        for (int x = (center.getX() >> 4) - distance; x <= (center.getX() >> 4) + distance; x++) {
            for (int z = (center.getZ() >> 4) - distance; z <= (center.getZ() >> 4) + distance; z++) {
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                    BlockEntityRenderState state = dispatcher.tryExtractRenderState(blockEntity, delta, null);
                    if (state != null) levelRenderState.blockEntityRenderStates.add(state);
                }
            }
        }
    }

    /**
     * The body is empty, so no block outline is extracted, where Minecraft extracts the outline of
     * the block under the crosshair.
     */
    private void extractBlockOutline(Camera camera) {
    }

    public void setSectionDirty(int x, int y, int z) {
        setSectionDirty(x, y, z, false);
    }

    /**
     * Only records the section and ignores playerChanged, where Minecraft marks the section for a
     * rebuild, done at once for player changes.
     */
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
        // This always gives 0, where Minecraft counts the sections actually rendered in the frame.
        return 0;
    }
}
