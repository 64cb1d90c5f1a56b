/*
 * Computes a first-person walking bob for held weapons from how far the player moved each tick.
 * tick advances a step phase and an eased bob amount and keeps their previous values; apply
 * interpolates both by the partial tick to sway, dip and tilt the pose stack.
 */
package net.draviria.justifylasers.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WeaponBobbing {
    private static Object player;
    private static Vec3 position;
    private static float phase;
    private static float previousPhase;
    private static float amount;
    private static float previousAmount;

    public static void tick(Minecraft client) {
        // A new or absent player resets everything so the first tick measures no movement.
        if (client.player != player) {
            player = client.player;
            position = null;
            previousPhase = 0;
            phase = 0;
            previousAmount = 0;
            amount = 0;
        }
        if (client.player == null || client.isPaused()) {
            return;
        }
        Vec3 next = client.player.position();
        double horizontal = position == null ? 0 : next.subtract(position).horizontalDistance();
        position = next;
        previousPhase = phase;
        previousAmount = amount;
        if (client.player.onGround() && !client.player.getAbilities().flying) {
            // amount eases toward 0.3 times the distance, capped at 0.075: at 0.2 blocks per tick
            // the target is 0.06.
            phase += cadence(horizontal);
            // Ease the bob amount toward the current walking speed.
            amount = Mth.lerp(0.35F, amount, (float) Math.min(0.075, horizontal * 0.3));
        } else {
            // Off the ground or flying, the bob shrinks by 35% each tick.
            amount *= 0.65F;
        }
    }

    public static float cadence(double horizontalDistance) {
        // Clamps to 0 to 0.32 blocks and scales by 0.6, so 0.2 blocks gives 0.12 phase per tick.
        return (float) (Math.min(0.32, Math.max(0, horizontalDistance)) * 0.6);
    }

    public static float strafe(double sidewaysDistance) {
        return (float) Mth.clamp(sidewaysDistance, -0.3, 0.3);
    }

    public static boolean apply(PoseStack pose, float delta) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.options.getCameraType().isFirstPerson()) {
            return false;
        }
        float cadence = Mth.lerp(delta, previousAmount, amount);
        // One unit of phase is half a sine cycle, which is one full dip of the absolute cosine.
        float footstep = -Mth.lerp(delta, previousPhase, phase) * (float) Math.PI;
        pose.translate(
            Mth.sin(footstep) * cadence * 0.5,
            -Math.abs(Mth.cos(footstep) * cadence),
            0
        );
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(footstep) * cadence * 3));
        pose.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(footstep - 0.2F) * cadence) * 5));
        return true;
    }

    private WeaponBobbing() {}
}
