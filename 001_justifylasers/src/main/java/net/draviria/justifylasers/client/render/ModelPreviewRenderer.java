/*
 * Pools picture-in-picture preview renderers so that several model previews can each render into
 * their own texture in one frame. Each prepare call hands the next unused Instance the preview
 * state and creates a new one only when every pooled instance is already taken. beginFrame must
 * run before a frame's prepare calls: it trims each pool and resets its counter so instances are
 * reused. The static ACTIVE set links these steps by holding every constructed, unclosed pool.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/**
 * Keeps a pool of preview renderers, each with its own texture, so several
 * previews can be drawn in one frame. The pool is trimmed and reused at the
 * start of every frame.
 */
public final class ModelPreviewRenderer extends PictureInPictureRenderer<ModelPreview.State> {
    /**
     * Identity-based set of pools, filled by the constructor and emptied by close, so beginFrame
     * can reach every live pool regardless of equals overrides.
     */
    private static final Set<ModelPreviewRenderer> ACTIVE =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Instance> instances = new ArrayList<>();
    /**
     * Count of instances handed out since the last beginFrame; instances at indices below it are
     * taken this frame.
     */
    private int used;

    public ModelPreviewRenderer() {
        ACTIVE.add(this);
    }

    public static void beginFrame() {
        for (ModelPreviewRenderer renderer : ACTIVE) {
            // Keeps at least four instances, or as many as the last frame used. For example, 7
            // pooled and 2 used shrinks the pool to 4, while 6 used keeps all 6.
            while (renderer.instances.size() > Math.max(4, renderer.used)) {
                renderer.instances.removeLast().close();
            }
            renderer.used = 0;
        }
    }

    @Override
    public void prepare(
            ModelPreview.State state,
            GuiRenderState gui,
            FeatureRenderDispatcher features,
            int guiScale
    ) {
        // The pool grows only when every existing instance is taken, so later frames reuse earlier
        // textures.
        if (used == instances.size()) instances.add(new Instance());
        instances.get(used++).prepare(state, gui, features, guiScale);
    }

    public Class<ModelPreview.State> getRenderStateClass() { return ModelPreview.State.class; }

    @Override
    protected void renderToTexture(ModelPreview.State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        // prepare is overridden to delegate to an Instance, so this pool's own texture path is not
        // meant to be reached.
        throw new IllegalStateException("Preview must use its own texture slot");
    }

    protected String getTextureLabel() { return "Justify preview pool"; }

    @Override
    public void close() {
        // Pooled instances are closed before the pool's own resources and its ACTIVE entry are
        // released.
        instances.forEach(Instance::close);
        instances.clear();
        ACTIVE.remove(this);
        super.close();
    }

    private static final class Instance extends PictureInPictureRenderer<ModelPreview.State> {
        public Class<ModelPreview.State> getRenderStateClass() { return ModelPreview.State.class; }

        protected float getTranslateY(int height, int guiScale) {
            return height * 0.5F;
        }

        protected String getTextureLabel() { return "Justify model preview"; }

        @Override
        protected void renderToTexture(ModelPreview.State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            // Item 3D lighting is set before submitting, so the geometry is shaded like an item
            // model.
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
            state.geometry().submit(poseStack, submitNodeCollector);
        }
    }
}
