/*
 * Draws laser optic blocks, both placed in the world and as items, by moving to the block centre
 * and handing off to a separate model for each optic kind. A placed optic is skipped entirely when
 * MirrorRenderer reports its position as hidden. Otherwise, mirrors are also queued with
 * MirrorRenderer before their model is drawn. Item rendering reuses one cached block entity per
 * kind, built at the origin.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class LaserOpticRenderer extends ExtractedBlockRenderer<LaserOpticBlockEntity> {

    // One cached block entity per optic kind, used to draw the item form.
    private static final Map<LaserOpticBlock.Kind, LaserOpticBlockEntity> ITEM_MODELS = new EnumMap<>(LaserOpticBlock.Kind.class);

    public LaserOpticRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void renderGeometry(LaserOpticBlockEntity entity, float tickDelta, PoseStack matrices,
                                  ModelDrawSource consumers, int light, int overlay) {
        // This check runs before the mirror queue, so a hidden position is neither queued nor
        // drawn.
        if (MirrorRenderer.hidden(entity.getBlockPos())) {
            return;
        }
        if (entity.kind() == LaserOpticBlock.Kind.MIRROR) {
            MirrorRenderer.queue(entity);
        }
        renderModel(entity, matrices, consumers, light);
    }

    public static void renderItem(LaserOpticBlock block, PoseStack matrices,
                                  ModelDrawSource consumers, int light, int overlay) {
        // The carrier is created on the first item draw for a kind and reused afterwards. Mirrors
        // are built facing UP and every other kind facing NORTH.
        LaserOpticBlockEntity carrier = ITEM_MODELS.computeIfAbsent(block.kind(), kind -> new LaserOpticBlockEntity(
                BlockPos.ZERO,
                block.defaultBlockState().setValue(LaserOpticBlock.FACING,
                        kind == LaserOpticBlock.Kind.MIRROR ? Direction.UP : Direction.NORTH)));
        renderModel(carrier, matrices, consumers, light);
    }

    private static void renderModel(LaserOpticBlockEntity entity, PoseStack matrices,
                                    ModelDrawSource consumers, int light) {
        // Popping in the finally block keeps the caller's pose stack balanced even if a model
        // throws.
        matrices.pushPose();
        try {
            // Shifting by half a block moves the origin from the block corner (0,0,0) to its
            // centre (0.5,0.5,0.5), where the per-kind models are drawn.
            matrices.translate(0.5D, 0.5D, 0.5D);
            switch (entity.kind()) {
                case MIRROR -> LaserMirrorModel.render(entity, matrices, consumers, light);
                case SPLITTER -> BeamSplitterModel.render(entity, matrices, consumers, light);
                case COMBINER -> BeamCombinerModel.render(entity, matrices, consumers, light);
                case ENERGY_RECEIVER -> EnergyReceiverModel.render(entity, matrices, consumers, light);
                // Any kind without a case here draws nothing.
                default -> {
                }
            }
        } finally {
            matrices.popPose();
        }
    }
}
