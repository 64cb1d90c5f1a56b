// Stand-in for Minecraft's net.minecraft.client.gui.render.GuiRenderer: only the members the program calls.
package net.minecraft.client.gui.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Renders a frame's GUI render state: each picture-in-picture element by the renderer of its kind, and the items'
 * models, each submitted in full light over its 16x16 slot (y up), then their features rendered.
 */
public class GuiRenderer implements AutoCloseable {
    private final GuiRenderState renderState;
    private final FeatureRenderDispatcher features;
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();

    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher features,
            List<PictureInPictureRenderer<?>> pictureInPictureRenderers) {
        this.renderState = renderState;
        this.features = features;
        for (PictureInPictureRenderer<?> renderer : pictureInPictureRenderers) {
            this.pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
        }
    }

    /**
     * This stub renders only picture-in-picture elements and item models. Unlike Minecraft's
     * GuiRenderer, it draws none of the render state's other elements, such as fills, blits or
     * text.
     */
    public void render(int guiScale) {
        for (PictureInPictureRenderState state : renderState.picturesInPicture()) prepare(state, guiScale);
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        renderState.forEachItem(item -> {
            PoseStack pose = new PoseStack();
            pose.translate(item.x() + 8.0F, item.y() + 8.0F, 0.0F);
            pose.scale(16.0F, -16.0F, 16.0F);
            item.itemStackRenderState().submit(pose, nodes, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
        });
        features.renderAllFeatures(nodes);
    }

    @SuppressWarnings("unchecked")
    private <T extends PictureInPictureRenderState> void prepare(T state, int guiScale) {
        PictureInPictureRenderer<T> renderer = (PictureInPictureRenderer<T>) pictureInPictureRenderers.get(state.getClass());
        if (renderer != null) renderer.prepare(state, renderState, features, guiScale);
    }

    @Override
    public void close() {
        pictureInPictureRenderers.values().forEach(PictureInPictureRenderer::close);
    }
}
