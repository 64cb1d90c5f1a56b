/*
 * Static helpers for per-tick gel motion: velocity steps a velocity under clamped gravity and
 * damping, needsSnap decides when a position gap is too far to interpolate, and jumpSpeed inverts
 * a drag-aware apex formula by bisection.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.minecraft.world.phys.Vec3;

/**
 * Pure gel motion helpers.
 */
public final class GelPhysics {
    public static Vec3 velocity(Vec3 previous) {
        return velocity(previous, 14D);
    }

    public static Vec3 velocity(Vec3 previous, double gravity) {
        // Gravity is clamped to 0..128 and divided by 400, so the default 14 takes 0.035 off y
        // before the 0.995 damping.
        Vec3 next = previous.add(0D, -Math.max(0D, Math.min(128D, gravity)) / 400D, 0D).scale(0.995D);
        // Speeds above 8 are rescaled to exactly 8, keeping direction.
        return next.lengthSqr() > 64D ? next.normalize().scale(8D) : next;
    }

    /** Whether the distance is too large to interpolate and the position should jump directly. */
    public static boolean needsSnap(Vec3 from, Vec3 to, Vec3 velocity, int interval) {
        // Example: speed 0.5 and interval 1 (raised to 2) give reach 8 + 0.5·2·2 = 10.
        double reach = 8D + velocity.length() * Math.max(2, interval) * 2D;
        return from.distanceToSqr(to) > reach * reach;
    }

    public static double jumpSpeed(double height) {
        return jumpSpeed(height, 0.08);
    }

    public static double jumpSpeed(double height, double gravity) {
        height = Math.max(0.1, Math.min(1024.0, height));
        gravity = Math.max(0.0, gravity);
        if (gravity < 1.0e-10) return height * 0.02;
        double lo = 0.0, hi = height * 0.02 + Math.sqrt(2.0 * gravity * height) + 1.0;
        // Bisection on jumpHeight; 42 halvings narrow the bracket by a factor of 2^42.
        for (int i = 0; i < 42; i++) {
            double mid = (lo + hi) * 0.5;
            if (jumpHeight(mid, gravity) < height) lo = mid;
            else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    /** Apex height of a jump with the given start speed, including air drag. */
    private static double jumpHeight(double speed, double gravity) {
        double terminal = gravity * 0.98 / 0.02;
        // Speed after k ticks is (speed + terminal)·0.98^k − terminal; ticks counts until that
        // reaches zero (at least one), and the return sums those speeds.
        int ticks = Math.max(1, (int) Math.ceil(Math.log(terminal / (speed + terminal)) / Math.log(0.98)));
        return (speed + terminal) * (1.0 - Math.pow(0.98, ticks)) / 0.02 - terminal * ticks;
    }

    private GelPhysics() {}
}
