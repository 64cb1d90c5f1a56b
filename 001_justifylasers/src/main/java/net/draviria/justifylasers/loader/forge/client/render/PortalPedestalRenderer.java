/*
 * Draws the pedestal model turned to its horizontal facing, with its rig posed by the pedestal's
 * angle. When the pedestal holds a gun, the gun is drawn at .75 scale above the platform, facing
 * the same angle and tinted by its portal colour, with a recoil pose that fades over six ticks
 * after firing.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.forge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Pedestal model, its current gun floating above the platform, plus a short-lived recoil pose. */
public final class PortalPedestalRenderer implements BlockEntityRenderer<PortalPedestalBlockEntity> {
  private final ItemStack model;

  public PortalPedestalRenderer(BlockEntityRendererProvider.Context ignored) {
    this.model = new ItemStack(ModPortals.PEDESTAL);
  }

  /**
   * Returns true so drawing is not culled along with the block itself, since the gun extends above
   * it.
   */
  @Override public boolean shouldRenderOffScreen(PortalPedestalBlockEntity be) { return true; }

  @Override public void render(PortalPedestalBlockEntity be, float partialTick, PoseStack matrices,
                               MultiBufferSource consumers, int light, int overlay) {
    var base = be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot();
    var angle = be.angle(partialTick);
    // Turn is the angle relative to the facing, wrapped to [0, 360); e.g. angle 30 and base 90
    // give -60, then 300, posed as 300/360.
    var turn = ((angle - base) % 360 + 360) % 360;
    matrices.pushPose();
    try {
      matrices.translate(.5, 0, .5);
      matrices.mulPose(Axis.YP.rotationDegrees(180 - base));
      matrices.translate(-.5, 0, -.5);
      ResourceItemMeshes.render(model, matrices, consumers, light, overlay,
          ResourceItemMeshes.pose(model, turn / 360, 0), -1);
    } finally { matrices.popPose(); }

    if (be.gun().isEmpty()) return;
    matrices.pushPose();
    try {
      matrices.translate(.5, 1.19, .5);
      matrices.mulPose(Axis.YP.rotationDegrees(180 - angle));
      matrices.scale(.75f, .75f, .75f);
      matrices.translate(-.5, -.5, -.5);
      // Long.MIN_VALUE means never fired and yields age 100; recoil falls linearly from 1 to 0
      // over six ticks, e.g. age 3 gives 0.5.
      var age = be.firedAt() == Long.MIN_VALUE ? 100.0 : be.getLevel().getGameTime() - be.firedAt() + partialTick;
      var recoil = (float) Math.max(0, 1 - age / 6);
      // Non-paint guns are cast to PortalGunItem for their colour.
      var color = be.paintGun() ? TagGunItem.kind(be.gun(), be.effectiveOrange()).rgb
          : ((PortalGunItem) be.gun().getItem()).settings(be.gun()).color(be.effectiveOrange());
      ResourceItemMeshes.render(be.gun(), matrices, consumers, light, overlay,
          ResourceItemMeshes.pose(be.gun(), 0, recoil), color);
    } finally { matrices.popPose(); }
  }
}
