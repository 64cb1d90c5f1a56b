/*
 * Computes arm rotations for living entities that hold the mod's sabers or guns. extract visits
 * both hands and writes into a two-slot array, where slot 0 is the right arm and slot 1 is the
 * left. A saber aims its arm from the shoulder toward the hilt point given by SaberPose. A gun
 * uses a fixed aiming pose, relative to the head, with a small oscillating recoil. The other arm
 * joins only when the other hand is empty. Arm.apply copies a pose onto a model part.
 */
package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.item.LaserSaberItem;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.laser.SaberPose;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record WeaponArmPose(Arm right, Arm left) {
  public record Arm(float x, float y, float z, boolean relativeToHead) {
    public void apply(ModelPart arm, ModelPart head) {
      // With relativeToHead set, pitch and yaw are offsets added to the head's rotation; roll is
      // always absolute.
      arm.xRot = this.x + (this.relativeToHead ? head.xRot : 0.0F);
      arm.yRot = this.y + (this.relativeToHead ? head.yRot : 0.0F);
      arm.zRot = this.z;
    }
  }

  public static WeaponArmPose extract(LivingEntity entity, float delta) {
    // Swimming or elytra flight returns null, so no override is applied.
    if (entity.isSwimming() || entity.isFallFlying()) {
      return null;
    }
    Arm[] arms = new Arm[2];
    for (InteractionHand hand : InteractionHand.values()) {
      ItemStack stack = entity.getItemInHand(hand);
      ItemStack other = entity.getItemInHand(hand == InteractionHand.MAIN_HAND
          ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
      HumanoidArm side = hand == InteractionHand.MAIN_HAND
          ? entity.getMainArm() : entity.getMainArm().getOpposite();
      boolean right = side == HumanoidArm.RIGHT;
      // The trigger slot is the arm holding the item. For example, a left-handed player's main
      // hand has side LEFT, so trigger is 1 and support is 0.
      int trigger = right ? 0 : 1;
      int support = 1 - trigger;
      // Sabers are posed only for players, because SaberPose needs a Player.
      if (entity instanceof Player player && stack.getItem() instanceof LaserSaberItem saber) {
        SaberPose.Local local = LaserSaberRenderer.localPose(player, hand, delta);
        SaberPose.Frame pose = SaberPose.frame(player, hand, delta, false, local);
        arms[trigger] = saber(player, side, pose.hilt(), delta);
        // A staff with an empty other hand gets a second grip 0.24 units back along the blade
        // axis.
        if (saber.isStaff() && other.isEmpty()) {
          arms[support] = saber(player, side.getOpposite(),
              pose.hilt().add(pose.axis().scale(-0.24)), delta);
        }
      } else if (stack.getItem() instanceof LaserGunItem
          || stack.getItem() instanceof PortalGunItem
          || stack.getItem() instanceof TagGunItem) {
        boolean firing = entity instanceof Player player
            && LaserGunItem.isFiring(player, hand);
        // While firing, pitch oscillates by up to 0.018 rad, driven by the interpolated tick count
        // times 2.1.
        float recoil = firing ? (float) Math.sin((entity.tickCount + delta) * 2.1) * 0.018F : 0.0F;
        // The trigger arm is pitched about -1.43 rad, raised forward relative to the head. The
        // signs of yaw and roll mirror with the side.
        arms[trigger] = new Arm(-1.43F + recoil, right ? -0.12F : 0.12F,
            right ? 0.025F : -0.025F, true);
        // The support arm sits slightly higher, at -1.52 rad, with a 0.46 rad yaw whose sign
        // follows the trigger side.
        if (other.isEmpty()) {
          arms[support] = new Arm(-1.52F + recoil, right ? 0.46F : -0.46F,
              right ? -0.1F : 0.1F, true);
        }
      }
    }
    // This returns null when neither hand holds a handled item.
    return arms[0] == null && arms[1] == null ? null : new WeaponArmPose(arms[0], arms[1]);
  }

  /**
   * The clamp keeps acos in its domain despite rounding after normalisation. A grip straight below
   * the shoulder (y = -1) gives pitch -acos(1) = 0, so the arm hangs down. A horizontal grip gives
   * -π/2. Yaw is atan2 of the direction's parts along the body's right and forward axes, using the
   * interpolated body yaw.
   */
  private static Arm saber(Player player, HumanoidArm side, Vec3 grip, float delta) {
    Vec3 direction = grip.subtract(SaberPose.shoulder(player, delta, side)).normalize();
    float yaw = Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot);
    return new Arm(-(float) Math.acos(Mth.clamp(-direction.y, -1.0, 1.0)),
        (float) Math.atan2(direction.dot(SaberPose.right(yaw)),
            direction.dot(Vec3.directionFromRotation(0.0F, yaw))), 0.0F, false);
  }
}
