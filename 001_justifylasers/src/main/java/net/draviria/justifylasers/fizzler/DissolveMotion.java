/*
 * Describes where a dissolving entity drifts over time. It starts from a position and velocity
 * that are checked as finite and at most 64 blocks per tick.
 */
package net.draviria.justifylasers.fizzler;

import net.minecraft.world.phys.Vec3;

/** Drift of a dissolving entity, with its velocity decaying exponentially. */
public record DissolveMotion(int entityId, Vec3 position, Vec3 velocity) {
    public DissolveMotion {
        if (!finite(position) || !finite(velocity) || velocity.lengthSqr() > 4096.0) throw new IllegalArgumentException("Invalid dissolution motion");
    }
    private static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }

    /**
     * The result is the integral of v·e^(−0.0125t), clamped to 0..60 ticks. At 60 ticks the
     * displacement is v·(1−e^(−0.75))/0.0125 ≈ 42.2·v, and it stays there afterwards.
     */
    public Vec3 at(double ticks) {
        double time = Math.max(0, Math.min(60, ticks)), drag = 0.0125;
        return position.add(velocity.scale(-Math.expm1(-time * drag) / drag));
    }
}
