/*
 * Draws laser optic blocks and their item forms by centring the pose on the block and choosing a
 * per-kind model from the optic's kind. The block path skips any position that
 * MirrorRenderer.hidden reports. It also queues mirrors with MirrorRenderer and then draws them
 * like the other kinds. The item path reuses one placeholder block entity per kind, placed at the
 * origin. Both paths end in renderModel, which wraps the draw in a push and pop of the pose stack.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.LaserOpticBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserOpticBlockEntity;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class LaserOpticRenderer extends ExtractedBlockRenderer<LaserOpticBlockEntity> {
    /**
     * Static, so every renderer instance shares it, and each kind's placeholder is built only the
     * first time renderItem sees that kind.
     */
    private static final Map<LaserOpticBlock.Kind, LaserOpticBlockEntity> ITEM_MODELS = new EnumMap<>(LaserOpticBlock.Kind.class);

    public LaserOpticRenderer(BlockEntityRendererProvider.Context ignoredContext) {
    }

    @Override
    public void renderGeometry(LaserOpticBlockEntity optic, float tickDelta, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        // The early return skips both the mirror queue and the model draw.
        if (MirrorRenderer.hidden(optic.getBlockPos())) {
            return;
        }
        // Mirrors are queued and are still drawn below by renderModel.
        if (optic.kind() == LaserOpticBlock.Kind.MIRROR) {
            MirrorRenderer.queue(optic);
        }
        renderModel(optic, matrices, consumers, light);
    }

    public static void renderItem(LaserOpticBlock block, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        // The placeholder takes its state from the first block seen for that kind, facing UP for
        // mirrors and NORTH otherwise.
        LaserOpticBlockEntity optic = ITEM_MODELS.computeIfAbsent(block.kind(), kind -> new LaserOpticBlockEntity(
                BlockPos.ZERO,
                block.defaultBlockState().setValue(LaserOpticBlock.FACING,
                        kind == LaserOpticBlock.Kind.MIRROR ? Direction.UP : Direction.NORTH)));
        renderModel(optic, matrices, consumers, light);
    }

    private static void renderModel(LaserOpticBlockEntity optic, PoseStack matrices, ModelDrawSource consumers, int light) {
        matrices.pushPose();
        try {
            // Per-kind models are drawn around the block centre.
            matrices.translate(0.5, 0.5, 0.5);
            switch (optic.kind()) {
                case MIRROR -> LaserMirrorModel.render(optic, matrices, consumers, light);
                case SPLITTER -> BeamSplitterModel.render(optic, matrices, consumers, light);
                case COMBINER -> BeamCombinerModel.render(optic, matrices, consumers, light);
                case ENERGY_RECEIVER -> EnergyReceiverModel.render(optic, matrices, consumers, light);
            }
        } finally {
            matrices.popPose();
        }
    }
}
