/*
 * Draws the item dropper's emitter as the item mesh of the dropper's own block, placed at the
 * emitter's back point in block-local space. The pose is moved to that point, rotated so the
 * model's +Y axis follows the facing, scaled by the emitter size and shifted to centre the mesh.
 * The animated pose is driven by the block entity's cycle age in seconds. Off-screen rendering, a
 * 128-block view distance and the bounding box from the block entity keep it drawn while the block
 * is out of view.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.entity.ItemDropperBlockEntity;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Renders the item dropper's emitter model, oriented along its facing and animated by cycle age. */
public final class ItemDropperRenderer extends ExtractedBlockRenderer<ItemDropperBlockEntity> {
  /** The construction context is unused. */
  public ItemDropperRenderer(BlockEntityRendererProvider.Context context) {}

  @Override
  public void renderGeometry(ItemDropperBlockEntity be, float frameTime, PoseStack poseStack,
                             ModelDrawSource drawSource, int lightCoords, int overlayCoords) {
    Vec3i facing = be.facing().getUnitVec3i();
    // Render relative to the emitter's back point, in block-local coordinates.
    Vec3 back = be.back().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
    // Stand-in stack built from the dropper's own block.
    ItemStack stand = new ItemStack(be.getBlockState().getBlock());
    double age = be.cycleAge(frameTime);
    // Cycle age is in ticks and negatives clamp to zero, so 30 ticks gives 1.5 seconds.
    double seconds = age < 0 ? 0 : age / 20.0;

    // Popping in finally keeps the caller's PoseStack balanced even if mesh rendering throws.
    poseStack.pushPose();
    try {
      poseStack.translate(back.x, back.y, back.z);
      // Turns +Y onto the facing vector; for facing down (0, -1, 0) the model is flipped upside
      // down.
      poseStack.mulPose(new Quaternionf().rotationTo(
          0, 1, 0, facing.getX(), facing.getY(), facing.getZ()));
      poseStack.scale(
          be.emitterSize(), be.emitterSize(), be.emitterSize());
      // Applied after the scale, this shift moves the mesh's unit footprint from 0..1 to -0.5..0.5
      // on X and Z, so it stays centred on the facing axis.
      poseStack.translate(-0.5, 0, -0.5);
      ResourceItemMeshes.render(stand, poseStack, drawSource,
          lightCoords, overlayCoords, ResourceItemMeshes.animatedPose(stand, seconds), -1);
    } finally {
      poseStack.popPose();
    }
  }

  public boolean shouldRenderOffScreen() { return true; }
  public int getViewDistance() { return 128; }
  @Override public AABB getRenderBoundingBox(ItemDropperBlockEntity be) {
    return be.getRenderBoundingBox();
  }
}
