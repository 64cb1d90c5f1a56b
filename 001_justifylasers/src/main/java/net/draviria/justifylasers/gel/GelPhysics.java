package net.draviria.justifylasers.gel;

import net.minecraft.world.phys.Vec3;

/** Pure physics helpers for gel movement. */
public final class GelPhysics {

    /** Advances velocity by one tick with the default gravity. */
    public static Vec3 velocity(Vec3 previous) { return velocity(previous, 14.0); }
    /** Gravity-configurable velocity update. */
    public static Vec3 velocity(Vec3 previous, double gravity) {
        // Gravity is clamped to 0..128 and divided by 400, then 0.5% drag applies. With the
        // default 14, starting from rest gives -0.035 × 0.995 = -0.034825.
        Vec3 next = previous.add(0, -Math.max(0, Math.min(128.0, gravity)) / 400.0, 0).scale(0.995);
        // Caps speed at 8 per tick.
        return next.lengthSqr() > 64 ? next.normalize().scale(8) : next;
    }

    /** Whether the positions are further apart than the velocity-scaled reconciliation threshold. */
    public static boolean needsSnap(Vec3 from, Vec3 to, Vec3 velocity, int interval) {
        // Speed 1 with interval 5 gives a reach of 8 + 1 × 5 × 2 = 18. Intervals below 2 count as
        // 2, and squared distances are compared.
        double reach = 8 + velocity.length() * Math.max(2, interval) * 2;
        return from.distanceToSqr(to) > reach * reach;
    }

    /** Finds the upward velocity whose simulated apex matches the given height. */
    public static double jumpSpeed(double blocks) { return jumpSpeed(blocks, 0.08); }
    public static double jumpSpeed(double blocks, double gravity) {
        blocks = Math.max(.1, Math.min(1024, blocks));
        gravity = Math.max(0, gravity);
        if (gravity < 1.0e-10) return blocks * .02; // constant-velocity limit
        double lo = 0, hi = blocks * .02 + Math.sqrt(2 * gravity * blocks) + 1;
        // 42 halvings shrink the bracket by about 4.4e12.
        for (int i = 0; i < 42; i++) {
            double mid = (lo + hi) * .5;
            if (jumpHeight(mid, gravity) < blocks) lo = mid;
            else hi = mid;
        }
        return (lo + hi) * .5;
    }
    /** Apex height reached from a launch speed under gravity and per-tick drag. */
    private static double jumpHeight(double speed, double gravity) {
        // Velocity follows v' = (v - g) × 0.98, which tends to -terminal. With g = 0.08, terminal
        // is 3.92.
        final double drag = .98, terminal = gravity * drag / .02;
        // Counts the ticks while velocity stays positive, since v + terminal shrinks by a factor
        // of 0.98 each tick.
        int rising = Math.max(1, (int) Math.ceil(Math.log(terminal / (speed + terminal)) / Math.log(drag)));
        return (speed + terminal) * (1 - Math.pow(drag, rising)) / .02
                - terminal * rising;
    }
    private GelPhysics() {}
}
