/*
 * Computes first-person weapon sway from the local player's horizontal movement. tick, once per
 * client tick, advances a phase from ground speed and eases a bob amount, keeping the previous
 * values. apply interpolates both with the frame delta and translates and rotates the pose stack.
 * All state resets when the player instance changes.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

@SuppressWarnings("null")
public final class WeaponBobbing {
    private static Object player;
    private static Vec3 position;
    private static float phase;
    private static float previousPhase;
    private static float amount;
    private static float previousAmount;

    public static void tick(Minecraft client) {
        if (client.player != player) {
            player = client.player;
            position = null;
            previousAmount = 0;
            amount = 0;
            previousPhase = 0;
            phase = 0;
        }
        if (client.player == null || client.isPaused()) return;
        var next = client.player.position();
        // Speed is horizontal blocks moved since the last tick; it is 0 on the first tick after a
        // reset because no prior position exists.
        double speed = position == null ? 0 : next.subtract(position).horizontalDistance();
        position = next;
        previousPhase = phase;
        previousAmount = amount;
        if (client.player.onGround() && !client.player.getAbilities().flying) {
            phase += cadence(speed);
            // Eases 35% toward speed * .3, capped at .075; at speed .2 the target is .06.
            amount = Mth.lerp(.35f, amount, (float) Math.min(.075, speed * .3));
        } else amount *= .65f;
    }

    /**
     * Clamps speed to 0–.32 and scales by .6, so a speed of .2 advances the phase by .12 per tick.
     */
    public static float cadence(double speed) { return (float) (Math.min(.32, Math.max(0, speed)) * .6); }
    public static float strafe(double speed) { return (float) Mth.clamp(speed, -.3, .3); }

    public static boolean apply(PoseStack matrices, float delta) {
        var client = Minecraft.getInstance();
        if (client.player == null || !client.options.getCameraType().isFirstPerson()) return false;
        float a = Mth.lerp(delta, previousAmount, amount);
        // Multiplying by π makes a phase step of 1 half a sine cycle; the absolute cosine below
        // dips the weapon twice per full cycle.
        float p = -Mth.lerp(delta, previousPhase, phase) * Mth.PI;
        matrices.translate(Mth.sin(p) * a * .5, -Math.abs(Mth.cos(p) * a), 0);
        matrices.mulPose(Axis.ZP.rotationDegrees(Mth.sin(p) * a * 3));
        matrices.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(p - .2f) * a) * 5));
        // Returns false without touching the stack when there is no player or the camera is not
        // first person.
        return true;
    }

    private WeaponBobbing() {}
}
