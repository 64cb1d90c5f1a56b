package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Draws a gel dispenser's item model from its back anchor along its facing, scaled to its size. */
public final class GelDispenserRenderer extends ExtractedBlockRenderer<
        net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity> {
  public GelDispenserRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context ctx) {}

  // The model reaches beyond its block: render it off-screen too, out to 128 blocks.
  public boolean shouldRenderOffScreen() { return true; }
  public int getViewDistance() { return 128; }
  @Override public net.minecraft.world.phys.AABB getRenderBoundingBox(
      net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity be) {
    return be.getRenderBoundingBox();
  }

  @Override
  public void renderGeometry(
      net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity be, float delta,
      PoseStack ms, ModelDrawSource consumers,
      int light, int overlay) {
    var v = be.facing().getUnitVec3i();
    ms.pushPose();
    try {
      // The anchor is in level coordinates; subtracting the block's lower corner makes it relative
      // to the pose origin.
      var back = be.back().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
      ms.translate(back.x, back.y, back.z);
      // Turns the mesh's +Y axis onto the facing vector.
      ms.mulPose(new org.joml.Quaternionf()
          .rotationTo(0, 1, 0, v.getX(), v.getY(), v.getZ()));   // Y-up mesh → along facing
      ms.scale(be.size(), be.size(), be.size());
      // Applied after the rotation and scale, so the half-block offset is in model units and
      // centres the base for any facing or size.
      ms.translate(-0.5, 0, -0.5);                    // centre the model's base on the anchor

      ResourceItemMeshes.render(
          new ItemStack(net.draviria.justifylasers.loader.neoforge.registry.ModGels.DISPENSERS.get(be.kind())),
          ms, consumers, light, overlay, null, -1);
    } finally { ms.popPose(); }
  }
}
