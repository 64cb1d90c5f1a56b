/*
 * Places a laser part's model in its block, turned first for the side it is mounted on and then
 * for its horizontal facing. renderItem picks the model by item and part id; the block renderer
 * reuses it, while collection modules draw a block model and their contents instead.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.block.LaserPartBlock;
import net.draviria.justifylasers.loader.forge.block.entity.LaserPartBlockEntity;
import net.draviria.justifylasers.loader.forge.energy.LaserModule;
import net.draviria.justifylasers.loader.forge.item.LaserCrystalItem;
import net.draviria.justifylasers.loader.forge.item.LaserPartItem;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Renders placed laser parts with their item models, turned by mount side and facing. */
public final class LaserPartRenderer implements BlockEntityRenderer<LaserPartBlockEntity> {
    /**
     * Filled lazily with one stack per part id, so frames do not allocate new stacks.
     */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    /** @param context renderer provider context */
    public LaserPartRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Render full component item models.
     *
     * @param stack part or crystal item stack
     * @param mode vanilla/GUI display context
     * @param matrices output pose stack
     * @param consumers source of vertices
     * @param light packed combined light
     * @param overlay packed overlay
     */
    public static void renderItem(ItemStack stack, ItemDisplayContext mode,
                                  PoseStack matrices, MultiBufferSource consumers,
                                  int light, int overlay) {
        // Crystal items are checked first; part ids starting with grown_ use the grown model,
        // which gets no light value, crystal_mount uses the mount model, and any other id uses the
        // module model. Other items draw nothing.
        if (stack.getItem() instanceof LaserCrystalItem)
            LaserCrystalModel.render(stack, mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof LaserPartItem part) {
            if (part.partId().startsWith("grown_")) {
                GrownCrystalModel.render(part.partId(), mode, matrices, consumers, overlay);
            } else if (part.partId().equals("crystal_mount")) {
                LaserCrystalModel.renderMount(mode, matrices, consumers, light, overlay);
            } else LaserModuleModel.render(
                    part.partId(), mode, matrices, consumers, light, overlay);
        }
    }

    @Override
    public void render(LaserPartBlockEntity entity, float tickDelta, PoseStack matrices,
                       MultiBufferSource consumers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        // Draws nothing when the state does not hold a laser part block.
        if (!(state.getBlock() instanceof LaserPartBlock block)) return;
        // The stack is built from the first block seen for an id, so blocks sharing an id share
        // its model.
        ItemStack stack = stacks.computeIfAbsent(block.partId(), id -> new ItemStack(block));
        matrices.pushPose();
        try {
            matrices.translate(0.5, 0.5, 0.5);
            // UP, the default, keeps the model as authored; the other sides tip it by a quarter or
            // half turn about X or Z.
            switch (state.getValue(LaserPartBlock.MOUNT)) {
                case DOWN -> matrices.mulPose(Axis.XP.rotationDegrees(180));
                case NORTH -> matrices.mulPose(Axis.XP.rotationDegrees(-90));
                case SOUTH -> matrices.mulPose(Axis.XP.rotationDegrees(90));
                case EAST -> matrices.mulPose(Axis.ZP.rotationDegrees(-90));
                case WEST -> matrices.mulPose(Axis.ZP.rotationDegrees(90));
                default -> {}
            }
            // Yaw by facing is NORTH 0, WEST 90, SOUTH 180, EAST 270; multiplied after the mount
            // turn, it spins the model about its own up axis before the mount tilt applies.
            float angle = switch (state.getValue(LaserPartBlock.FACING)) {
                case SOUTH -> 180;
                case EAST -> 270;
                case WEST -> 90;
                default -> 0;
            };
            matrices.mulPose(Axis.YP.rotationDegrees(angle));
            matrices.translate(-0.5, -0.5, -0.5);
            // Collection modules draw their block and stored contents from the entity, so the
            // cached stack goes unused for them.
            if (block.module() == LaserModule.BLOCK_COLLECTION) {
                LootCollectorModel.renderBlock(entity, matrices, consumers, light);
                LootCollectorModel.contents(entity, matrices, consumers);
            } else renderItem(
                    stack, ItemDisplayContext.NONE, matrices, consumers, light, overlay);
        } finally { matrices.popPose(); }
    }
}
