/*
 * Draws a placed laser turret: a stand scaled from sixteenth-block model units and yawed with the
 * mount, the gun model pivoted 1.2 blocks up and turned by interpolated yaw and pitch, and, only
 * while firing, the beam. Each frame the beam path is traced from the pivot with
 * LaserWeapon.trace, and each segment goes to LaserBeamRenderer, with the first one starting at
 * the muzzle. renderItem reuses the stand path with a fixed color and zero yaw.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.entity.LaserTurretBlockEntity;
import net.draviria.justifylasers.client.LaserSoundController;
import net.draviria.justifylasers.laser.LaserBeamTrace;
import net.draviria.justifylasers.laser.LaserWeapon;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a placed Laser Turret: the tripod stand, the gun model, and the live beam while firing.
 */
public final class LaserTurretRenderer extends ExtractedBlockRenderer<LaserTurretBlockEntity> {

  public LaserTurretRenderer(BlockEntityRendererProvider.Context ignored) {
  }

  public static void renderItem(PoseStack pose, ModelDrawSource buffer, int light) {
    renderStand(pose, buffer, light, 0xFC1717, 0.0f);
  }

  private static void renderStand(PoseStack pose, ModelDrawSource buffer, int light,
      int color, float yaw) {
    pose.pushPose();
    pose.translate(0.5, 0.0, 0.5);
    // Applied after centering on the cell, so model pixel units map to 1/16 block around the
    // cell's middle.
    pose.scale(1.0f / 16.0f, 1.0f / 16.0f, 1.0f / 16.0f);
    LaserGunModel.renderStand(pose, buffer, light, color, yaw);
    pose.popPose();
  }

  @Override
  public void renderGeometry(LaserTurretBlockEntity turret, float partialTick, PoseStack pose,
      ModelDrawSource buffer, int light, int overlay) {
    // The stand turns with the mount so the tripod visually belongs to the aiming gun.
    renderStand(pose, buffer, light, turret.color(),
        180.0f - turret.yaw(partialTick));
    if (!turret.hasGun()) {
      return;
    }

    pose.pushPose();
    try {
      pose.translate(0.5, 1.2, 0.5);
      pose.mulPose(Axis.YP.rotationDegrees(180.0f - turret.yaw(partialTick)));
      pose.mulPose(Axis.XP.rotationDegrees(-turret.pitch(partialTick)));
      // 0.03125 is 1/32 block per model unit, so the later -4.5 shift lowers the gun by 0.140625
      // blocks along its rotated up axis.
      pose.scale(0.03125f, 0.03125f, 0.03125f);
      pose.translate(0.0, -4.5, 0.0);
      LaserGunModel.render(pose, buffer, light, turret.color());
    } finally {
      // Popping in finally keeps the pose stack balanced for the beam pass and later renderers
      // even if the model throws.
      pose.popPose();
    }

    if (!turret.firing()) {
      return;
    }
    LaserSoundController.weapon(turret.getBlockPos(), turret.pivot());

    Vec3 beamOrigin = Vec3.atLowerCornerOf(turret.getBlockPos());
    Vec3 muzzle = turret.muzzle(partialTick);
    LaserWeapon.Hit hit = LaserWeapon.trace(
        turret.getLevel(), turret.pivot(), turret.direction(partialTick), turret.beamRange(), null);

    // A turret inside a wall fires only into solid: suppress its beam entirely rather than
    // draw an embedded stub.
    if (hit.segments().getFirst().length() < 0.8) {
      return;
    }

    for (int i = 0; i < hit.segments().size(); i++) {
      LaserBeamTrace raw = hit.segments().get(i);
      LaserBeamTrace segment = new LaserBeamTrace(
          i == 0 ? muzzle : raw.start(), raw.end(), raw.direction(), raw.hitBlock(), raw.hitSide());
      LaserBeamRenderer.render(segment, beamOrigin, turret.getBlockPos(), i,
          turret.getLevel().getGameTime() + partialTick, turret.color(), 0.8, true, pose, buffer);
    }

  }

  /**
   * Skips frustum culling of the turret block, so a beam reaching into view is still drawn.
   */
  public boolean shouldRenderOffScreen() {
    return true;
  }

  public int getViewDistance() {
    return 256;
  }
}
