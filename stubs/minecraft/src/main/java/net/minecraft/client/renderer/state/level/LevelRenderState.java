// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState: only the members the program calls.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** What a frame of the level shows, taken from the level by the level extractor: camera, chunk changes, entities and block entities. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final ChunkLoadingRenderState chunkLoadingRenderState = new ChunkLoadingRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
    public Runnable playerCompiledSectionCallback;
}
