/*
 * Draws laser parts, either placed in the world or as items, choosing a model from the item class
 * and the part id. A placed part is first rotated about the block centre by the side it is mounted
 * on, then by its horizontal facing. After that, a block-collection module draws the loot
 * collector block and its contents. Every other module goes through renderItem, using an item
 * stack cached per part id.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.block.LaserPartBlock;
import net.draviria.justifylasers.block.entity.LaserPartBlockEntity;
import net.draviria.justifylasers.energy.LaserModule;
import net.draviria.justifylasers.item.LaserCrystalItem;
import net.draviria.justifylasers.item.LaserPartItem;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders laser parts placed on their mount, oriented by the mount side and facing.
 */
public final class LaserPartRenderer extends ExtractedBlockRenderer<LaserPartBlockEntity> {

    // Cached item stacks per part id, used to draw the placed part.
    private final Map<String, ItemStack> stacks = new HashMap<>();

    public LaserPartRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Crystals, grown crystals, the crystal mount and other modules each render through their own model.
     */
    public static void renderItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack matrices,
                                  ModelDrawSource consumers, int light, int overlay) {
        // Crystal items are tested first. A stack that is neither a crystal nor a laser part draws
        // nothing.
        if (stack.getItem() instanceof LaserCrystalItem) {
            LaserCrystalModel.render(stack, displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof LaserPartItem part) {
            // Ids beginning with "grown_" use the grown crystal model, which is passed no light
            // value. The exact id "crystal_mount" draws the mount alone, and every other id goes
            // to the generic module model.
            if (part.partId().startsWith("grown_")) {
                GrownCrystalModel.render(part.partId(), displayContext, matrices, consumers, overlay);
            } else if (part.partId().equals("crystal_mount")) {
                LaserCrystalModel.renderMount(displayContext, matrices, consumers, light, overlay);
            } else {
                LaserModuleModel.render(part.partId(), displayContext, matrices, consumers, light, overlay);
            }
        }
    }

    @Override
    public void renderGeometry(LaserPartBlockEntity entity, float tickDelta, PoseStack matrices,
                                  ModelDrawSource consumers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        // A block entity whose state no longer holds a LaserPartBlock draws nothing.
        if (!(state.getBlock() instanceof LaserPartBlock block)) {
            return;
        }
        // The cache belongs to this renderer instance, so each part id builds its stack once and
        // every later frame reuses it.
        ItemStack stack = stacks.computeIfAbsent(block.partId(), id -> new ItemStack(block));
        matrices.pushPose();
        try {
            matrices.translate(0.5D, 0.5D, 0.5D);
            // The mount rotation comes first and UP needs none. DOWN flips 180° about X, NORTH and
            // SOUTH tip −90° and 90° about X, and EAST and WEST tip −90° and 90° about Z.
            switch (state.getValue(LaserPartBlock.MOUNT)) {
                case DOWN -> matrices.mulPose(Axis.XP.rotationDegrees(180.0F));
                case NORTH -> matrices.mulPose(Axis.XP.rotationDegrees(-90.0F));
                case SOUTH -> matrices.mulPose(Axis.XP.rotationDegrees(90.0F));
                case EAST -> matrices.mulPose(Axis.ZP.rotationDegrees(-90.0F));
                case WEST -> matrices.mulPose(Axis.ZP.rotationDegrees(90.0F));
                default -> {
                }
            }
            // Yaw is applied after the mount rotation, so it turns the part inside the already
            // tilted frame; for example, EAST turns it 270° about Y. Vertical facings fall through
            // to 0.
            float yaw = switch (state.getValue(LaserPartBlock.FACING)) {
                case NORTH -> 0.0F;
                case SOUTH -> 180.0F;
                case EAST -> 270.0F;
                case WEST -> 90.0F;
                default -> 0.0F;
            };
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            // Moving back by half a block after rotating about the centre leaves the origin at the
            // block corner, so the models below draw in 0..1 block space.
            matrices.translate(-0.5D, -0.5D, -0.5D);
            // Block-collection modules skip the item path and also draw the collector's contents
            // after its block model.
            if (block.module() == LaserModule.BLOCK_COLLECTION) {
                LootCollectorModel.renderBlock(entity, matrices, consumers, light);
                LootCollectorModel.contents(entity, matrices, consumers);
            } else {
                renderItem(stack, ItemDisplayContext.NONE, matrices, consumers, light, overlay);
            }
        } finally {
            matrices.popPose();
        }
    }
}
