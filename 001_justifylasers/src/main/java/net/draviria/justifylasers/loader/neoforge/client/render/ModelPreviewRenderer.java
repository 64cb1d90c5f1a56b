/*
 * Keeps a pool of picture-in-picture renderers so that each model preview drawn in a frame gets
 * its own texture instead of sharing one. The outer renderer never draws anything itself. prepare
 * hands each state to the next free pooled Instance and adds a new one when all are taken.
 * beginFrame must run at the start of each frame: it trims the pools and resets their counters.
 * Every live pool sits in a static identity set so beginFrame can reach it, and close takes it out
 * again.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

public final class ModelPreviewRenderer extends PictureInPictureRenderer<ModelPreview.State> {
    /**
     * Uses identity rather than equals, so each pool is tracked by reference; the constructor adds
     * to it and close removes from it.
     */
    private static final Set<ModelPreviewRenderer> ACTIVE =
        Collections.newSetFromMap(new IdentityHashMap<>());

    private final List<Instance> instances = new ArrayList<>();
    /**
     * Number of instances handed out since the last beginFrame; instances at indexes below it are
     * already taken this frame.
     */
    private int used;

    public ModelPreviewRenderer() {
        ACTIVE.add(this);
    }

    public static void beginFrame() {
        for (ModelPreviewRenderer active : ACTIVE) {
            // Trims before resetting used, so the previous frame's count decides: with 7 instances
            // and 2 used it cuts to 4, and with 6 used it cuts to 6.
            while (active.instances.size() > Math.max(4, active.used))
                active.instances.removeLast().close();
            active.used = 0;
        }
    }

    @Override
    public void prepare(ModelPreview.State state, GuiRenderState gui, FeatureRenderDispatcher features, int scale) {
        if (used == instances.size())
            instances.add(new Instance());
        instances.get(used++).prepare(state, gui, features, scale);
    }

    @Override public Class<ModelPreview.State> getRenderStateClass() { return ModelPreview.State.class; }
    @Override protected void renderToTexture(ModelPreview.State state, PoseStack pose, SubmitNodeCollector collector) {
        // All drawing goes through the pooled instances, so reaching this path is treated as an
        // error.
        throw new IllegalStateException("Preview must use its own texture slot");
    }
    @Override protected String getTextureLabel() { return "Justify preview pool"; }

    @Override
    public void close() {
        instances.forEach(PictureInPictureRenderer::close);
        instances.clear();
        ACTIVE.remove(this);
        super.close();
    }

    private static final class Instance extends PictureInPictureRenderer<ModelPreview.State> {
        @Override public Class<ModelPreview.State> getRenderStateClass() { return ModelPreview.State.class; }
        @Override protected float getTranslateY(int height, int scale) { return height * 0.5F; }

        @Override
        protected void renderToTexture(ModelPreview.State state, PoseStack pose, SubmitNodeCollector collector) {
            // Lighting is set for 3D items before the geometry is submitted, so the preview is
            // shaded like an item.
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
            state.geometry().submit(pose, collector);
        }

        @Override protected String getTextureLabel() { return "Justify model preview"; }
    }
}
