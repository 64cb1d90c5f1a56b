/*
 * Draws placed laser parts and their item forms. renderItem picks a model from the stack's item,
 * checking crystal items first, then part ids starting with "grown_", then "crystal_mount", then
 * sending any other part id to the module model. Other items draw nothing. renderGeometry turns a
 * placed part's block into a cached ItemStack, then rotates the pose about the block centre, first
 * by mount side and then by facing. The result goes through renderItem, except for
 * block-collection modules, which draw the loot collector block and its contents instead.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.LaserPartBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserPartBlockEntity;
import net.draviria.justifylasers.loader.neoforge.energy.LaserModule;
import net.draviria.justifylasers.loader.neoforge.item.LaserCrystalItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserPartItem;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class LaserPartRenderer extends ExtractedBlockRenderer<LaserPartBlockEntity> {
    /**
     * One stack per part id, created on first draw and kept for this renderer's lifetime.
     */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    public LaserPartRenderer(BlockEntityRendererProvider.Context ignoredContext) {
    }

    public static void renderItem(ItemStack stack, ItemDisplayContext mode,
                                  PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        if (stack.getItem() instanceof LaserCrystalItem) {
            LaserCrystalModel.render(stack, mode, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof LaserPartItem part) {
            if (part.partId().startsWith("grown_")) {
                // Grown crystals are drawn without the light value.
                GrownCrystalModel.render(part.partId(), mode, matrices, consumers, overlay);
            } else if (part.partId().equals("crystal_mount")) {
                LaserCrystalModel.renderMount(mode, matrices, consumers, light, overlay);
            } else {
                LaserModuleModel.render(part.partId(), mode, matrices, consumers, light, overlay);
            }
        }
    }

    @Override
    public void renderGeometry(LaserPartBlockEntity entity, float tickDelta, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        // A state whose block is not a LaserPartBlock draws nothing.
        if (!(state.getBlock() instanceof LaserPartBlock block)) {
            return;
        }
        // The key is the part id, so blocks sharing an id share the stack built for the first of
        // them.
        ItemStack stack = this.stacks.computeIfAbsent(block.partId(), id -> new ItemStack(block));
        matrices.pushPose();
        try {
            matrices.translate(0.5, 0.5, 0.5);
            // Tilt the part onto the side it is mounted on
            switch ((Direction) state.getValue(LaserPartBlock.MOUNT)) {
                // UP falls to the default branch and needs no tilt, while DOWN flips the part
                // over.
                case DOWN -> matrices.mulPose(Axis.XP.rotationDegrees(180.0F));
                case NORTH -> matrices.mulPose(Axis.XP.rotationDegrees(-90.0F));
                case SOUTH -> matrices.mulPose(Axis.XP.rotationDegrees(90.0F));
                case EAST -> matrices.mulPose(Axis.ZP.rotationDegrees(-90.0F));
                case WEST -> matrices.mulPose(Axis.ZP.rotationDegrees(90.0F));
                default -> {
                }
            }
            // The yaw is applied after the tilt, so it turns the part about its own up axis. For
            // example, EAST gives 270 degrees, while NORTH, UP and DOWN give 0.
            float angle = switch ((Direction) state.getValue(LaserPartBlock.FACING)) {
                case SOUTH -> 180.0F;
                case EAST -> 270.0F;
                case WEST -> 90.0F;
                default -> 0.0F;
            };
            matrices.mulPose(Axis.YP.rotationDegrees(angle));
            // This moves the origin back to the block corner, so geometry in 0 to 1 block space
            // lands inside the rotated block.
            matrices.translate(-0.5, -0.5, -0.5);
            if (block.module() == LaserModule.BLOCK_COLLECTION) {
                LootCollectorModel.renderBlock(entity, matrices, consumers, light);
                LootCollectorModel.contents(entity, matrices, consumers);
                // Returning inside try still runs the finally pop.
                return;
            }
            renderItem(stack, ItemDisplayContext.NONE, matrices, consumers, light, overlay);
        } finally {
            matrices.popPose();
        }
    }
}
