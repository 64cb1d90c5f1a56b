/*
 * Starts a portal gun shot at a muzzle point ahead of the eye, below it and to the holding arm's
 * side. That point is pulled back before any block or field between it and the eye, and the shot
 * is aimed at the crosshair's block hit within 128 blocks, at speed 3.2.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
    Computes the launch point and velocity of a portal gun shot. */
public final class PortalLaunch {
  public record Trajectory(Vec3 start, Vec3 velocity) {}

  /**
   * Horizontal right-hand vector for a yaw in degrees; yaw 0 gives (-1, 0, 0).
   */
  public static Vec3 right(float yaw) {
    double angle = Math.toRadians(yaw);
    return new Vec3(-Math.cos(angle), 0.0, -Math.sin(angle));
  }

  /**
      Keeps the launch point outside collidable space and in front of any field between the eye and the
      muzzle. */
  public static Trajectory trajectory(Player player, InteractionHand hand) {
    Vec3 eye = player.getEyePosition();
    Vec3 forward = player.getViewVector(1.0F);
    Vec3 right = right(player.getYRot());
    Vec3 up = right.cross(forward).normalize();
    HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm()
        : player.getMainArm().getOpposite();
    Vec3 muzzle = eye.add(forward.scale(0.95))
        .add(right.scale(arm == HumanoidArm.RIGHT ? 0.38 : -0.38))
        .add(up.scale(-0.3));
    BlockHitResult obstruction = player.level().clip(new ClipContext(eye, muzzle,
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    if (obstruction.getType() == HitResult.Type.BLOCK) {
      // Steps back 0.015 from the hit toward the eye so the start is not inside the block.
      muzzle = obstruction.getLocation().subtract(muzzle.subtract(eye).normalize().scale(0.015));
    }
    double field = FizzlerNetwork.rayDistance(player.level(), eye, muzzle);
    if (Double.isFinite(field)) {
      // A finite result is used as a distance along eye to muzzle; the muzzle moves to 0.015 short
      // of it, never behind the eye.
      muzzle = eye.add(muzzle.subtract(eye).normalize().scale(Math.max(0.0, field - 0.015)));
    }
    Vec3 target = player.level().clip(new ClipContext(eye, eye.add(forward.scale(128.0)),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
    Vec3 direction = target.subtract(muzzle);
    // A target on the muzzle would leave a zero vector to normalize, so the view direction is used
    // instead.
    if (direction.lengthSqr() < 1.0e-8) {
      direction = forward;
    }
    return new Trajectory(muzzle, direction.normalize().scale(3.2));
  }

  private PortalLaunch() {}
}
