/*
 * Base class for block entity renderers that draw their geometry once, during extraction, and
 * replay it when submitted. extractRenderState runs the standard extraction first, opens an
 * EffectExtraction scope using the block's offset from the camera, and captures renderGeometry
 * together with the crumbling overlay. submit only replays that snapshot. Every method except
 * renderGeometry is final, so subclasses supply only the drawing.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public abstract class ExtractedBlockRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, ExtractedBlockRenderer.State> {
    public static final class State extends BlockEntityRenderState {
        /**
         * Holds Snapshot.EMPTY until the first extraction replaces it.
         */
        public ModelDrawSource.Snapshot geometry = ModelDrawSource.Snapshot.EMPTY;
    }

    @Override
    public final State createRenderState() {
        return new State();
    }

    @Override
    public final void extractRenderState(
        T entity,
        State state,
        float delta,
        Vec3 camera,
        ModelFeatureRenderer.CrumblingOverlay breaking
    ) {
        // Must run first because the capture below reads state.lightCoords, which this call fills.
        BlockEntityRenderer.super.extractRenderState(entity, state, delta, camera, breaking);
        // The try-with-resources block closes the scope even if the capture throws.
        try (EffectExtraction scope = new EffectExtraction(
            Vec3.atLowerCornerOf(entity.getBlockPos()).subtract(camera)
        )) {
            state.geometry = ModelDrawSource.capture(out -> renderGeometry(
                entity,
                delta,
                new PoseStack(),
                out,
                state.lightCoords,
                OverlayTexture.NO_OVERLAY
            ), breaking);
        }
    }

    @Override
    public final void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        state.geometry.submit(pose, collector);
    }

    /**
     * Subclasses always receive OverlayTexture.NO_OVERLAY for overlay from this base class.
     */
    protected abstract void renderGeometry(T entity, float delta, PoseStack pose, ModelDrawSource output, int light, int overlay);
}
