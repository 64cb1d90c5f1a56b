/*
 * Describes one fizzler field as a thin rectangle, width blocks along across and length along
 * facing from start, with bounds 0.07 thick around that plane. contactFraction and rayDistance
 * test moving bodies and rays against those bounds, and touches reports whether contact ever
 * happens.
 */
package net.draviria.justifylasers.loader.neoforge.fizzler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record FizzlerSpan(
    BlockPos source, Vec3 start, Direction facing, Direction across,
    int width, double length, boolean lethal
) {
    public FizzlerSpan {
        source = source.immutable();
        // Width 1 to 3 and length up to 129, which fits the longest span built from settings, 128
        // + 0.705.
        if (width < 1 || width > 3 || length <= 0 || length > 129
            || !Double.isFinite(length)
            || facing.getAxis() == across.getAxis())
            throw new IllegalArgumentException("Invalid field span");
    }

    public Vec3 axis() { return Vec3.atLowerCornerOf(facing.getUnitVec3i()); }

    /** Width direction of the field. */
    public Vec3 u() { return Vec3.atLowerCornerOf(across.getUnitVec3i()); }
    public Vec3 normal() { return u().cross(axis()); }

    public Vec3 point(double x, double z) {
        return start.add(u().scale(x)).add(axis().scale(z));
    }

    public AABB bounds() {
        return new AABB(point(0.0, 0.0), point(width, length)).inflate(0.035);
    }

    public boolean touches(AABB body, Vec3 movement) {
        return Double.isFinite(contactFraction(body, movement));
    }

    /**
     * Earliest fraction of {@code movement} at which {@code body}'s centre enters
     * this field grown by the body's half-size; 0 if already inside, infinity if
     * it never does.
     */
    public double contactFraction(AABB body, Vec3 movement) {
        Vec3 radius = new Vec3((body.maxX - body.minX) / 2.0,
            (body.maxY - body.minY) / 2.0, (body.maxZ - body.minZ) / 2.0);
        AABB b = bounds().inflate(radius.x, radius.y, radius.z);
        Vec3 center = body.getCenter();
        if (b.contains(center)) return 0.0;
        if (movement.lengthSqr() < 1.0E-16) return Double.POSITIVE_INFINITY;
        // The fraction is the hit's projection on movement over its squared length, clamped to
        // 0..1; e.g. a centre 2 blocks from the grown box moving 4 blocks straight at it gives
        // 0.5.
        return b.clip(center, center.add(movement))
            .map(hit -> Mth.clamp(hit.subtract(center).dot(movement) / movement.lengthSqr(), 0.0, 1.0))
            .orElse(Double.POSITIVE_INFINITY);
    }

    public double rayDistance(Vec3 from, Vec3 to) {
        AABB b = bounds();
        return b.contains(from) ? 0.0 : b.clip(from, to).map(from::distanceTo).orElse(Double.POSITIVE_INFINITY);
    }
}
