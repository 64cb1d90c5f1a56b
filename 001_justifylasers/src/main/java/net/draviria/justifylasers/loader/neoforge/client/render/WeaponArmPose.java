/*
 * Computes arm rotations for a living entity holding a laser saber or one of the gun items, with
 * slot 0 the right arm and slot 1 the left. extract walks both hands and maps each to its side. It
 * fills the trigger arm and, when the other hand is empty, the supporting arm. It returns null
 * while swimming or fall flying, or when neither slot is set. Arm.apply writes the angles to a
 * model part, adding the head's pitch and yaw for gun poses.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.draviria.justifylasers.loader.neoforge.item.LaserGunItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserSaberItem;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.laser.SaberPose;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Arm rotations for entities holding laser sabers or guns. */
public record WeaponArmPose(Arm right, Arm left) {
	public record Arm(float x, float y, float z, boolean relativeToHead) {
		public void apply(ModelPart arm, ModelPart head) {
			arm.xRot = x + (relativeToHead ? head.xRot : 0.0F);
			arm.yRot = y + (relativeToHead ? head.yRot : 0.0F);
			arm.zRot = z;
		}
	}

	public static WeaponArmPose extract(LivingEntity entity, float partialTick) {
		if (entity.isSwimming() || entity.isFallFlying()) return null;
		Arm[] pose = new Arm[2];
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack item = entity.getItemInHand(hand);
			ItemStack other = entity.getItemInHand(hand == InteractionHand.MAIN_HAND
				? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
			HumanoidArm side = hand == InteractionHand.MAIN_HAND ? entity.getMainArm() : entity.getMainArm().getOpposite();
			boolean right = side == HumanoidArm.RIGHT;
			int trigger = right ? 0 : 1;
			int support = 1 - trigger;
			if (entity instanceof Player player && item.getItem() instanceof LaserSaberItem saber) {
				SaberPose.Local local = LaserSaberRenderer.localPose(player, hand, partialTick);
				SaberPose.Frame grip = SaberPose.frame(player, hand, partialTick, false, local);
				pose[trigger] = saber(player, side, grip.hilt(), partialTick);
				// A staff with the other hand empty is held with both hands.
				if (saber.isStaff() && other.isEmpty()) {
					// The support hand grips 0.24 units back along the saber axis from the hilt.
					pose[support] = saber(player, side.getOpposite(),
						grip.hilt().add(grip.axis().scale(-0.24)), partialTick);
				}
			} else if (item.getItem() instanceof LaserGunItem || item.getItem() instanceof PortalGunItem ||
				item.getItem() instanceof TagGunItem) {
				boolean firing = entity instanceof Player player && LaserGunItem.isFiring(player, hand);
				// A small wobble is added only while firing, with an amplitude of 0.018 radians.
				// For example, at time 0.75 ticks, sin(1.575) is about 1, giving +0.018.
				float trigger_ = firing ? (float)Math.sin((entity.tickCount + partialTick) * 2.1) * 0.018F : 0.0F;
				pose[trigger] = new Arm(-1.43F + trigger_, right ? -0.12F : 0.12F,
					right ? 0.025F : -0.025F, true);
				// The support slot is filled only when the other hand is empty, and an empty hand
				// sets no slot itself, so the two hands do not overwrite each other.
				if (other.isEmpty()) pose[support] = new Arm(-1.52F + trigger_, right ? 0.46F : -0.46F,
					right ? -0.1F : 0.1F, true);
			}
		}
		return pose[0] == null && pose[1] == null ? null : new WeaponArmPose(pose[0], pose[1]);
	}

	private static Arm saber(Player player, HumanoidArm side, Vec3 grip, float partialTick) {
		Vec3 direction = grip.subtract(SaberPose.shoulder(player, partialTick, side)).normalize();
		float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
		// Pitch comes from the vertical part of the shoulder-to-grip direction: pointing straight
		// down (y = -1) gives 0, and horizontal gives -pi/2. Yaw is the atan2 of the direction's
		// components along the body's right and forward axes.
		return new Arm(-(float)Math.acos(Mth.clamp(-direction.y, -1.0, 1.0)),
			(float)Math.atan2(direction.dot(SaberPose.right(yaw)), direction.dot(Vec3.directionFromRotation(0.0F, yaw))),
			0.0F, false);
	}
}
