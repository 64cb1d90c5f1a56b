package net.draviria.justifylasers.laser;

import net.minecraft.world.phys.Vec3;

/** Plane-mirror geometry of the Lasers addon's mirrors. */
public final class MirrorGeometry {
    /** The point mirrored across the plane through center with the given normal (any length). */
    public static Vec3 reflectPoint(Vec3 point, Vec3 center, Vec3 normal) {
        Vec3 n = normal.normalize();
        return point.subtract(n.scale(2.0 * point.subtract(center).dot(n)));
    }

    private MirrorGeometry() {
    }
}
