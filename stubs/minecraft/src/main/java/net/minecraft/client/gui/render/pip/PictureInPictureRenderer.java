// Stand-in for Minecraft's net.minecraft.client.gui.render.pip.PictureInPictureRenderer: only the members the program calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Draws one kind of GUI element as a small 3D scene (into its own texture in the game; there is no texture here).
 * prepare centres the scene in the element's rectangle, scaled, and submits it to the feature renderers.
 */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    public abstract Class<T> getRenderStateClass();

    public void prepare(T state, GuiRenderState gui, FeatureRenderDispatcher features, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale, height = (state.y1() - state.y0()) * guiScale;
        PoseStack pose = new PoseStack();
        pose.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
        float scale = guiScale * state.scale();
        pose.scale(scale, scale, -scale);
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        renderToTexture(state, pose, nodes);
        features.renderAllFeatures(nodes);
    }

    protected abstract void renderToTexture(T state, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector);

    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    protected abstract String getTextureLabel();

    @Override
    public void close() {
    }
}
