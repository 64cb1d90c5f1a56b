/*
 * A flat rectangular field that runs width cells across and length blocks along the facing
 * direction from start, with tests for how moving boxes and rays meet it. Validation rejects
 * parallel facing and across axes, widths outside 1 to 3, and lengths that are non-finite or
 * outside the range above 0 up to 129.
 */
package net.draviria.justifylasers.loader.forge.fizzler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record FizzlerSpan(BlockPos source, Vec3 start, Direction facing,
        Direction across, int width, double length, boolean lethal) {
    public FizzlerSpan {
        source = source.immutable();
        if (width < 1 || width > 3 || length <= 0 || length > 129.0
                || !Double.isFinite(length) || facing.getAxis() == across.getAxis())
            throw new IllegalArgumentException("Invalid field span");
    }

    public Vec3 axis() { return Vec3.atLowerCornerOf(facing.getNormal()); }
    public Vec3 u() { return Vec3.atLowerCornerOf(across.getNormal()); }
    public Vec3 normal() { return u().cross(axis()); }

    public Vec3 point(double x, double z) {
        return start.add(u().scale(x)).add(axis().scale(z));
    }

    public AABB bounds() {
        // The box is flat along the normal, and the 0.035 margin gives it a thin volume so that
        // containment and clipping can hit it.
        return new AABB(point(0, 0), point(width, length)).inflate(0.035);
    }

    public boolean touches(AABB body, Vec3 movement) {
        return Double.isFinite(contactFraction(body, movement));
    }

    /**
     * Inflating the bounds by the body's half-extents turns the box test into a point test on the
     * body's center. The result is 0 when they already overlap, the clamped fraction of movement
     * before contact (0.5 for a hit halfway), or infinity on a miss or for near-zero movement.
     */
    public double contactFraction(AABB body, Vec3 movement) {
        Vec3 radius = new Vec3((body.maxX - body.minX) / 2, (body.maxY - body.minY) / 2,
                (body.maxZ - body.minZ) / 2);
        AABB reach = bounds().inflate(radius.x, radius.y, radius.z);
        Vec3 center = body.getCenter();
        if (reach.contains(center)) return 0;
        if (movement.lengthSqr() < 1.0E-16) return Double.POSITIVE_INFINITY;
        return reach.clip(center, center.add(movement))
                .map(hit -> Mth.clamp(hit.subtract(center).dot(movement) / movement.lengthSqr(), 0.0, 1.0))
                .orElse(Double.POSITIVE_INFINITY);
    }

    public double rayDistance(Vec3 from, Vec3 to) {
        AABB b = bounds();
        return b.contains(from) ? 0
                : b.clip(from, to).map(from::distanceTo).orElse(Double.POSITIVE_INFINITY);
    }
}
