package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.client.WeaponControls;
import net.draviria.justifylasers.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws the held laser gun, and keeps the first-person weapon pose that the portal and tag guns
 * share. Aiming down the scope eases the gun to the centre of view over four ticks.
 */
public final class LaserGunRenderer {
    /** The gun's laser colour, as the turret item shows it. */
    private static final int COLOR = 0xFC1717;
    /** A plain sleeve, reaching 12 pixels along +z from the hand. */
    private static final OpticalComponentMesh ARM = arm();
    private static float previousAim;
    private static float aim;

    public static void tick(Minecraft client) {
        if (client.isPaused()) {
            return;
        }
        previousAim = aim;
        // With one weapon the attack key fires, which leaves the use key to aim down the scope.
        boolean aiming = LaserScopeRenderer.isScopeHeld() && WeaponControls.available(client)
                && !WeaponHands.dual(client.player) && client.options.keyUse.isDown();
        float target = aiming ? 1.0F : 0.0F;
        aim += Math.clamp(target - aim, -0.25F, 0.25F);
    }

    /** Scope aim from 0 (at the side) to 1 (centred), between the last two ticks. */
    public static float aim(float delta) {
        return previousAim + (aim - previousAim) * delta;
    }

    /**
     * Places a first-person weapon at its hand's side: equip lowers it, recoil pushes it back and
     * tips it up, aimed brings it to the centre and swing tips it down.
     */
    static void weaponPose(AbstractClientPlayer player, InteractionHand hand, float delta, float equip,
                           float recoil, float aimed, float swing, PoseStack pose) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
        pose.translate(sign * 0.56F * (1.0F - aimed), -0.52F - equip * 0.6F + aimed * 0.2F, -0.72F + recoil * 0.1F);
        pose.mulPose(Axis.XP.rotationDegrees(recoil * 6.0F - swing * 20.0F));
    }

    /** Draws an arm from hand, in weapon space, reaching toward the shoulder along reach. */
    static void drawArm(AbstractClientPlayer player, HumanoidArm arm, Vec3 hand, Vec3 reach, PoseStack pose,
                        ModelDrawSource consumers, int light) {
        pose.pushPose();
        try {
            pose.translate(hand.x, hand.y, hand.z);
            pose.mulPose(new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F, (float) reach.x, (float) reach.y,
                    (float) reach.z));
            ARM.render(pose, consumers, light, 0xFFFFFF, false, false);
        } finally {
            pose.popPose();
        }
    }

    public static void renderFirstPerson(AbstractClientPlayer player, ItemStack stack, InteractionHand hand,
                                         float delta, float equip, float swing, PoseStack matrices,
                                         ModelDrawSource consumers, int light) {
        matrices.pushPose();
        try {
            float aimed = aim(delta);
            weaponPose(player, hand, delta, equip, 0.0F, aimed, swing, matrices);
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
            if (!player.isInvisible()) {
                drawArm(player, arm, new Vec3(0.0, -0.2, 0.1), new Vec3(0.0, -0.3, 1.0), matrices, consumers, light);
            }
            matrices.scale(1.0F / 32.0F, 1.0F / 32.0F, 1.0F / 32.0F);
            LaserGunModel.render(matrices, consumers, light, COLOR);
        } finally {
            matrices.popPose();
        }
    }

    static void renderItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, ModelDrawSource consumers,
                           int light) {
        matrices.pushPose();
        try {
            matrices.translate(0.5, 0.5, 0.5);
            matrices.scale(1.0F / 32.0F, 1.0F / 32.0F, 1.0F / 32.0F);
            LaserGunModel.render(matrices, consumers, light, COLOR);
        } finally {
            matrices.popPose();
        }
    }

    private static OpticalComponentMesh arm() {
        var arm = new OpticalComponentMesh.Builder("laser_gun");
        arm.solid("sleeve", -2, -2, 0, 2, 2, 12);
        return arm.build();
    }

    private LaserGunRenderer() {
    }
}
