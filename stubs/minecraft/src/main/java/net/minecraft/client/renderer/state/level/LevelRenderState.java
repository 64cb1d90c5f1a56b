// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState: only the members the program calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final ChunkLoadingRenderState chunkLoadingRenderState = new ChunkLoadingRenderState();
    public Runnable playerCompiledSectionCallback;
}
