// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: runs a frame's feature submission over its level render state; no GPU.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer implements AutoCloseable {
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final GameRenderer gameRenderer;
    private final LevelRenderState levelRenderState;

    /**
     * Models, textures, atlases, shaders and size are ignored here, while Minecraft uses them.
     */
    public LevelRenderer(EntityRenderDispatcher entities, BlockEntityRenderDispatcher blockEntities, ModelManager models,
            TextureManager textures, AtlasManager atlases, ShaderManager shaders, GameRenderer gameRenderer, int width,
            int height) {
        this.entityRenderDispatcher = entities;
        this.blockEntityRenderDispatcher = blockEntities;
        this.gameRenderer = gameRenderer;
        this.levelRenderState = gameRenderer.gameRenderState().levelRenderState;
    }

    /**
     * Only entities and block entities are submitted, and the camera, view, fog and sky arguments
     * are ignored; Minecraft also draws sky, terrain and weather here.
     */
    public void render(GraphicsResourceAllocator resources, DeltaTracker ticks, boolean renderBlockOutline,
            CameraRenderState camera, Matrix4fc view, GpuBufferSlice terrainFog, Vector4f fogColor, boolean sky) {
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        submitFeatures(levelRenderState, nodes, renderBlockOutline);
        gameRenderer.featureRenderDispatcher().renderAllFeatures(nodes);
    }

    /** The extracted entities, then block entities, each submitted by its renderer at its place relative to the camera. */
    private void submitFeatures(LevelRenderState state, SubmitNodeCollector nodes, boolean renderOutline) {
        CameraRenderState camera = state.cameraRenderState;
        PoseStack pose = new PoseStack();
        for (EntityRenderState entity : state.entityRenderStates) {
            entityRenderDispatcher.submit(entity, camera, entity.x - camera.pos.x, entity.y - camera.pos.y,
                entity.z - camera.pos.z, pose, nodes);
        }
        for (BlockEntityRenderState blockEntity : state.blockEntityRenderStates) {
            blockEntityRenderDispatcher.submit(blockEntity, pose, nodes, camera);
        }
    }

    public void resize(int width, int height) {
    }

    public void endFrame() {
    }

    @Override
    public void close() {
    }
}
