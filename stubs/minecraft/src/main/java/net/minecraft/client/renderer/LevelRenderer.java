// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: runs a frame's feature submission over its level render state; no GPU.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer implements AutoCloseable {
    private final GameRenderer gameRenderer;
    private final LevelRenderState levelRenderState;

    public LevelRenderer(EntityRenderDispatcher entities, BlockEntityRenderDispatcher blockEntities, ModelManager models,
            TextureManager textures, AtlasManager atlases, ShaderManager shaders, GameRenderer gameRenderer, int width,
            int height) {
        this.gameRenderer = gameRenderer;
        this.levelRenderState = gameRenderer.gameRenderState().levelRenderState;
    }

    public void render(GraphicsResourceAllocator resources, DeltaTracker ticks, boolean renderBlockOutline,
            CameraRenderState camera, Matrix4fc view, GpuBufferSlice terrainFog, Vector4f fogColor, boolean sky) {
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        submitFeatures(levelRenderState, nodes, renderBlockOutline);
        gameRenderer.featureRenderDispatcher().renderAllFeatures(nodes);
    }

    private void submitFeatures(LevelRenderState state, SubmitNodeCollector nodes, boolean renderOutline) {
    }

    public void resize(int width, int height) {
    }

    public void endFrame() {
    }

    @Override
    public void close() {
    }
}
