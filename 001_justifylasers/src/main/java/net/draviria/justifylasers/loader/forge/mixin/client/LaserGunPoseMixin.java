/*
 * After setupAnim, overrides arm angles on humanoid models holding a laser saber, laser gun,
 * portal gun or tag gun, except while swimming or gliding. Each hand is handled in turn. A
 * player's saber points its arm at the hilt position from SaberPose, and a staff with the other
 * hand empty also points the second arm further down the axis. A gun sets the trigger arm from the
 * head angles, and the support arm too when the other hand is empty.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.render.LaserSaberRenderer;
import net.draviria.justifylasers.loader.forge.item.LaserGunItem;
import net.draviria.justifylasers.loader.forge.item.LaserSaberItem;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.laser.SaberPose;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// two-handed aiming poses for the mod's guns and sabers, applied to every humanoid model
@Mixin(HumanoidModel.class)
public abstract class LaserGunPoseMixin {
    /**
     * The head is read for gun aim, while both arms are overwritten.
     */
    @Shadow public ModelPart head;
    @Shadow public ModelPart rightArm;
    @Shadow public ModelPart leftArm;

    /**
     * TAIL injection, so these angles replace whatever vanilla setupAnim just computed.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void justifylasers$twoHandedAim(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // swimming and gliding keep the vanilla arm pose
        if (entity.isSwimming() || entity.isFallFlying()) return;
        // The main hand is handled before the off hand. With one hand empty, only the holding
        // hand's pass changes the arms.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = entity.getItemInHand(hand);
            ItemStack other = entity.getItemInHand(hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // Example: for a left-handed player the main hand is the left arm, so primary is false
            // and the left arm becomes the trigger.
            HumanoidArm side = hand == InteractionHand.MAIN_HAND
                    ? entity.getMainArm() : entity.getMainArm().getOpposite();
            boolean primary = side == HumanoidArm.RIGHT;
            ModelPart trigger = primary ? this.rightArm : this.leftArm;
            ModelPart support = primary ? this.leftArm : this.rightArm;
            if (entity instanceof Player player && held.getItem() instanceof LaserSaberItem saber) {
                // partial tick, taken from the animation time
                float swing = Mth.clamp(ageInTicks - entity.tickCount, 0.0f, 1.0f);
                SaberPose.Local stroke = LaserSaberRenderer.localPose(player, hand, swing);
                SaberPose.Frame frame = SaberPose.frame(player, hand, swing, false, stroke);
                // The trigger arm aims at the hilt position for this frame of the stroke.
                justifylasers$aimSaberArm(player, trigger, side, frame.hilt(), swing);
                if (saber.isStaff() && other.isEmpty()) {
                    // the second hand grips further along the staff
                    Vec3 lead = frame.hilt().add(frame.axis().scale(-0.24));
                    // The support arm uses the opposite body side, so its shoulder is computed
                    // from the other side of the body.
                    justifylasers$aimSaberArm(player, support, side.getOpposite(), lead, swing);
                }
                // Skips the gun pose, so a saber hand never receives both poses.
                continue;
            }
            // Any other item leaves this hand's arms at the vanilla pose.
            if (!(held.getItem() instanceof LaserGunItem) && !(held.getItem() instanceof PortalGunItem)
                    && !(held.getItem() instanceof TagGunItem)) continue;
            // small recoil wobble while firing
            boolean firing = entity instanceof Player player && LaserGunItem.isFiring(player, hand);
            // Example: ageInTicks 10 gives sin(21) ≈ 0.837, adding about 0.015 radians of pitch.
            // The wobble never exceeds ±0.018.
            float recoil = firing ? (float) Math.sin(ageInTicks * 2.1) * 0.018f : 0.0f;
            // trigger arm follows the head
            trigger.xRot = this.head.xRot - 1.43f + recoil;
            // Yaw and roll offsets flip sign with the side, so left- and right-handed poses mirror
            // each other.
            trigger.yRot = this.head.yRot + (primary ? -0.12f : 0.12f);
            trigger.zRot = primary ? 0.025f : -0.025f;
            // An occupied other hand keeps its own arm, so the support grip is added only when
            // that hand is free.
            if (!other.isEmpty()) continue;
            // The support arm sits slightly higher (1.52) and is turned further (0.46) than the
            // trigger arm.
            support.xRot = this.head.xRot - 1.52f + recoil;
            support.yRot = this.head.yRot + (primary ? 0.46f : -0.46f);
            support.zRot = primary ? -0.1f : 0.1f;
        }
    }

    // point one arm from its shoulder toward the given point, relative to the body yaw
    @Unique
    private static void justifylasers$aimSaberArm(Player player, ModelPart arm, HumanoidArm side,
                                                  Vec3 point, float tickDelta) {
        // The shoulder and body yaw both use tickDelta, so the aim matches the rendered frame
        // rather than the last tick.
        Vec3 shoulder = SaberPose.shoulder(player, tickDelta, side);
        Vec3 ray = point.subtract(shoulder).normalize();
        float bodyYaw = Mth.rotLerp(tickDelta, player.yBodyRotO, player.yBodyRot);
        // The ray is split into components along the body's right and forward directions, which
        // makes yaw relative to the body.
        double side2 = ray.dot(SaberPose.right(bodyYaw));
        double forward2 = ray.dot(Vec3.directionFromRotation(0.0f, bodyYaw));
        // An arm at xRot 0 hangs straight down, so the pitch is the angle from straight down.
        // Example: a horizontal ray gives acos(0) = π/2, so xRot is -π/2 and the arm points
        // forward. The clamp keeps rounding within acos's domain.
        arm.xRot = -(float) Math.acos(Mth.clamp(-ray.y, -1.0, 1.0));
        // Example: a point straight ahead has no sideways part, so atan2 gives yaw 0.
        arm.yRot = (float) Math.atan2(side2, forward2);
        // Roll is cleared, so no tilt left by vanilla or the gun pose remains on this arm.
        arm.zRot = 0.0f;
    }
}
