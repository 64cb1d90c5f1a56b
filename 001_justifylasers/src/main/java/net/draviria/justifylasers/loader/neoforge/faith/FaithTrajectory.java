/*
 * Does the arc and launch-speed math for faith plates. Flight describes a scripted parabola
 * sampled once per tick and sized so that no step exceeds MAX_STEP. launch instead solves for one
 * starting velocity that reaches the target after exactly the given number of ticks under a given
 * drag and gravity model.
 */
package net.draviria.justifylasers.loader.neoforge.faith;

import net.minecraft.world.phys.Vec3;

public final class FaithTrajectory {
    public static final double MAX_STEP = 3.8;

    public record Flight(Vec3 start, Vec3 target, int ticks, double height) {
        /**
         * t is clamped to 0..1, and the bump 4·height·t(1−t) peaks at height halfway along. With
         * height 8 and 40 ticks, point(20) is 8 blocks above the straight line.
         */
        public Vec3 point(final int tick) {
            final var t = (double) Math.max(0, Math.min(ticks, tick)) / ticks;
            return start.lerp(target, t).add(0.0, 4.0 * height * t * (1.0 - t), 0.0);
        }
    }

    public static Flight flight(final Vec3 start, final Vec3 target, final int requested) {
        return flight(start, target, requested, false);
    }

    public static Flight flight(final Vec3 start, final Vec3 target, final int requested, final boolean invertedArc) {
        if (!finite(start)
                || !finite(target)
                || requested < FaithPlateSettings.MIN_FLIGHT_TICKS
                || requested > FaithPlateSettings.MAX_FLIGHT_TICKS) {
            throw new IllegalArgumentException("Invalid flight");
        }

        final var delta = target.subtract(start);
        if (Math.abs(delta.x) > 1027.0
                || Math.abs(delta.y) > 1027.0
                || Math.abs(delta.z) > 1027.0) {
            throw new IllegalArgumentException("Flight outside range");
        }

        // The arc rises 0.26 per block of height change, plus a fifth of the horizontal distance
        // clamped to 8..32; a flat 20-block jump gets height 8. The tick count is then raised
        // until the steepest slope, found at either end, divided by ticks is at most MAX_STEP. A
        // slope of √(20²+32²)≈37.7 needs 10 ticks.
        var height = Math.abs(delta.y) * 0.26
                + Math.max(8.0, Math.min(32.0, delta.horizontalDistance() * 0.2));
        if (invertedArc) {
            height = -height;
        }
        final var derivative = Math.max(
                delta.add(0.0, 4.0 * height, 0.0).length(),
                delta.add(0.0, -4.0 * height, 0.0).length());
        final var ticks = Math.max(requested, (int) Math.ceil(derivative / MAX_STEP));
        if (ticks > FaithPlateSettings.MAX_FLIGHT_TICKS) {
            throw new IllegalArgumentException("Flight too long");
        }

        return new Flight(start, target, ticks, height);
    }

    public record Physics(double horizontalDrag, double verticalDrag, double gravity, boolean gravityBeforeMove) {
    }

    public static final Physics LIVING = new Physics(0.91, 0.98, 0.08, false);

    public static final Physics OBJECT = new Physics(0.98, 0.98, 0.04, true);

    public static Vec3 launch(final Vec3 start, final Vec3 target, final int ticks, final Physics physics) {
        if (ticks < FaithPlateSettings.MIN_FLIGHT_TICKS
                || ticks > FaithPlateSettings.MAX_FLIGHT_TICKS
                || !finite(start)
                || !finite(target)) {
            throw new IllegalArgumentException("Invalid trajectory");
        }

        double hx = 0.0;
        double vy = 0.0;
        double y = 0.0;
        double coefficient = 1.0;
        double yscale = 0.0;
        // Horizontal speed is scaled by drag each tick, so the distance covered is v·hx.
        // Vertically, y is the fall from gravity alone and yscale is how far a unit starting speed
        // reaches, so the needed speed is (dy − y)/yscale. For cubes over 10 ticks, y is −4.4 and
        // yscale is 10, which gives 0.44 for a level target.
        for (int i = 0; i < ticks; i++) {
            hx += Math.pow(physics.horizontalDrag, i);
            yscale += coefficient;
            coefficient *= physics.verticalDrag;
            if (physics.gravityBeforeMove) {
                vy -= physics.gravity;
            }
            y += vy;
            if (!physics.gravityBeforeMove) {
                vy -= physics.gravity;
            }
            vy *= physics.verticalDrag;
        }

        final var d = target.subtract(start);
        return new Vec3(d.x / hx, (d.y - y) / yscale, d.z / hx);
    }

    public static boolean finite(final Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private FaithTrajectory() {
    }
}
