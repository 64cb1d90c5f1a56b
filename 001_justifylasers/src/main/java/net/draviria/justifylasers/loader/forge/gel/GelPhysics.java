/*
 * Steps a velocity with clamped gravity, drag and a speed cap, tests whether two positions are
 * farther apart than a speed-based reach, and finds by bisection the launch speed for a jump
 * height.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.minecraft.world.phys.Vec3;

public final class GelPhysics {
    public static Vec3 velocity(Vec3 previous) { return velocity(previous, 14.0); }
    /**
     * Default gravity 14 takes 14/400 = 0.035 per step; then speeds over 8 are cut to 8.
     */
    public static Vec3 velocity(Vec3 previous, double gravity) { Vec3 next = previous.add(0.0, -Math.max(0.0, Math.min(128.0, gravity)) / 400.0, 0.0).scale(.995); return next.lengthSqr() > 64.0 ? next.normalize().scale(8.0) : next; }
    /**
     * Speed 1, interval 1: reach = 8 + 1*2*2 = 12.
     */
    public static boolean needsSnap(Vec3 from, Vec3 to, Vec3 velocity, int interval) { double reach = 8.0 + velocity.length() * Math.max(2, interval) * 2.0; return from.distanceToSqr(to) > reach * reach; }

    public static double jumpSpeed(double height) { return jumpSpeed(height, 0.08); }

    public static double jumpSpeed(double height, double gravity) {
        height = Math.max(.1, Math.min(1024.0, height));
        gravity = Math.max(0.0, gravity);
        if (gravity < 1.0E-10) return height * .02;
        double lo = 0.0, hi = height * .02 + Math.sqrt(2.0 * gravity * height) + 1.0;
        // Bisection relies on jumpHeight rising with speed.
        for (int i = 0; i < 42; i++) {
            double mid = (lo + hi) * .5;
            if (jumpHeight(mid, gravity) < height) lo = mid; else hi = mid;
        }
        return (lo + hi) * .5;
    }

    private static double jumpHeight(double speed, double gravity) {
        // Closed form of v = (v - g) * 0.98 per tick: terminal is 49g, ticks runs until v reaches
        // zero, and the result sums those ticks' rises.
        double terminal = gravity * .98 / .02;
        int ticks = Math.max(1, (int) Math.ceil(Math.log(terminal / (speed + terminal)) / Math.log(.98)));
        return (speed + terminal) * (1.0 - Math.pow(.98, ticks)) / .02 - terminal * ticks;
    }

    private GelPhysics() {
    }
}
