/*
 * Computes faith plate arcs in two ways. One is a drawn parabola whose tick count is raised until
 * no tick moves farther than MAX_STEP. The other is the launch velocity that, under a given
 * per-tick drag and gravity model, lands exactly on the target after the chosen number of ticks.
 * Both reject non-finite vectors and tick counts outside 10 to 1200.
 */
package net.draviria.justifylasers.faith;

import net.minecraft.world.phys.Vec3;

/** Builds flight arcs and the launch velocity whose fixed-tick integration reaches a target. */
public final class FaithTrajectory {
    public static final double MAX_STEP = 3.8;

    /**
     * height is how far the arc peaks above the straight line from start to target. The peak is
     * reached at the midpoint, where 4·t·(1−t) equals 1.
     */
    public record Flight(Vec3 start, Vec3 target, int ticks, double height) {
        public Vec3 point(int tick) {
            // The tick is clamped to 0..ticks. flight never builds a record with fewer than 10
            // ticks, so the division is safe.
            double t = (double) Math.max(0, Math.min(ticks, tick)) / ticks;
            return start.lerp(target, t).add(0, 4 * height * t * (1 - t), 0);
        }
    }

    public static Flight flight(Vec3 start, Vec3 target, int requested) { return flight(start, target, requested, false); }
    public static Flight flight(Vec3 start, Vec3 target, int requested, boolean invertedArc) {
        if (!finite(start) || !finite(target) || requested < 10 || requested > 1200) throw new IllegalArgumentException("Invalid flight");
        Vec3 delta = target.subtract(start);
        // Each axis of the offset is limited to 1027 blocks.
        if (Math.abs(delta.x) > 1027 || Math.abs(delta.y) > 1027 || Math.abs(delta.z) > 1027) throw new IllegalArgumentException("Flight outside range");
        // The rise grows with vertical distance and adds a horizontal part held between 8 and 32.
        // For dy=10 and a horizontal distance of 50, the height is 2.6 + 10 = 12.6.
        double height = Math.abs(delta.y) * 0.26 + Math.max(8, Math.min(32, delta.horizontalDistance() * 0.2));
        if (invertedArc) height = -height;
        // The curve's speed per unit t is delta + (0, 4h(1−2t), 0), which is largest at t=0 or
        // t=1. That gives these two lengths.
        double derivative = Math.max(delta.add(0, 4 * height, 0).length(), delta.add(0, -4 * height, 0).length());
        // Ticks are raised so the largest per-tick move stays within MAX_STEP. A peak speed of 76
        // needs ceil(76/3.8) = 20 ticks, so a request for 10 becomes 20.
        int ticks = Math.max(requested, (int)Math.ceil(derivative / MAX_STEP));
        if (ticks > 1200) throw new IllegalArgumentException("Flight too long");
        return new Flight(start, target, ticks, height);
    }

    public record Physics(double horizontalDrag, double verticalDrag, double gravity, boolean gravityBeforeMove) {}
    /** Gravity is applied after the move. */
    public static final Physics LIVING = new Physics(0.91, 0.98, 0.08, false);
    /** Gravity is applied before the move, drag after. */
    public static final Physics OBJECT = new Physics(0.98, 0.98, 0.04, true);

    /**
     * Horizontal travel is linear in launch speed, with factor hx = Σ horizontalDrag^i. Vertical
     * travel is the gravity-only drop y plus the launch speed times yscale = Σ verticalDrag^i.
     * Each axis is solved for the speed that reaches the target.
     */
    public static Vec3 launch(Vec3 start, Vec3 target, int ticks, Physics physics) {
        if (ticks < 10 || ticks > 1200 || !finite(start) || !finite(target)) throw new IllegalArgumentException("Invalid trajectory");
        double hx = 0, vy = 0, y = 0, coefficient = 1, yscale = 0;
        for (int i = 0; i < ticks; i++) {
            // The launch speed's share of the move on tick i is drag^i. For LIVING over 10 ticks,
            // hx ≈ (1−0.91^10)/0.09 ≈ 6.79.
            hx += Math.pow(physics.horizontalDrag, i); yscale += coefficient; coefficient *= physics.verticalDrag;
            // A falling body starting from rest is simulated, in the same order of gravity, move
            // and drag as the chosen Physics.
            if (physics.gravityBeforeMove) vy -= physics.gravity;
            y += vy;
            if (!physics.gravityBeforeMove) vy -= physics.gravity;
            vy *= physics.verticalDrag;
        }
        Vec3 d = target.subtract(start);
        return new Vec3(d.x / hx, (d.y - y) / yscale, d.z / hx);
    }

    public static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }
    private FaithTrajectory() {}
}
