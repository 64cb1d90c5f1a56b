/*
 * Base for block-entity renderers that do all their drawing during render-state extraction and
 * only replay it at submit time. extractRenderState fills the standard state, opens an
 * EffectExtraction positioned at the block's camera-relative corner, and records the subclass's
 * renderGeometry into a snapshot. submit then replays that snapshot. Subclasses supply only
 * renderGeometry, because the other overrides are final.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A block-entity renderer whose geometry is captured during extraction and
 * submitted as recorded nodes.
 */
public abstract class ExtractedBlockRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T, ExtractedBlockRenderer.State> {

    public static final class State extends BlockEntityRenderState {
        /**
         * Starts as EMPTY, so submit has something valid to replay even for a state that has never
         * been extracted.
         */
        public ModelDrawSource.Snapshot geometry = ModelDrawSource.Snapshot.EMPTY;
    }

    @Override
    public final State createRenderState() {
        return new State();
    }

    @Override
    public final void extractRenderState(T be, State state, float partialTick, Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // Must run first because the capture callback reads state.lightCoords, which this call
        // fills in.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPosition, breakProgress);
        // The offset is the block's lower corner minus the camera position. Try-with-resources
        // closes the extraction even if capture throws.
        try (EffectExtraction effect = new EffectExtraction(
                Vec3.atLowerCornerOf(be.getBlockPos()).subtract(cameraPosition))) {
            // The geometry gets a fresh PoseStack and NO_OVERLAY; break progress is handed to
            // capture separately instead of through the overlay argument.
            state.geometry = ModelDrawSource.capture(
                    source -> renderGeometry(be, partialTick, new PoseStack(), source,
                            state.lightCoords, OverlayTexture.NO_OVERLAY),
                    breakProgress);
        }
    }

    @Override
    public final void submit(State state, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // Replays the recorded draws under the pose that is current at submit time.
        state.geometry.submit(poseStack, submitNodeCollector);
    }

    /**
     * Called once per extraction. The implementation draws into source and must not assume
     * anything about the pose beyond the block-local origin.
     */
    protected abstract void renderGeometry(T be, float partialTick, PoseStack poseStack,
            ModelDrawSource source, int light, int overlay);
}
