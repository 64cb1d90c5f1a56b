/*
 * Carries a dissolving entity's id, start point and initial velocity, refusing non-finite vectors
 * or speeds above 64.
 */
package net.draviria.justifylasers.loader.neoforge.fizzler;

import net.minecraft.world.phys.Vec3;

public record DissolveMotion(int entityId, Vec3 position, Vec3 velocity) {
    public DissolveMotion {
        if (!finite(position) || !finite(velocity) || velocity.lengthSqr() > 4096.0) {
            throw new IllegalArgumentException("Invalid dissolution motion");
        }
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    public Vec3 at(double ticks) {
        double time = Math.max(0.0, Math.min(60.0, ticks));
        // Speed decays exponentially at rate 0.0125 per tick, so at the 60-tick cap the offset is
        // about 42.2 times the velocity.
        return position.add(velocity.scale(-Math.expm1(-time * 0.0125) / 0.0125));
    }
}
