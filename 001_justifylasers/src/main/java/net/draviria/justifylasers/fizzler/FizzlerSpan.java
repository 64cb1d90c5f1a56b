/*
 * Models one flat fizzler field as a rectangle that starts at start and reaches width blocks along
 * across and length blocks along facing. bounds() turns that rectangle into a thin box, and
 * contactFraction and rayDistance test moving entity boxes and rays against that box.
 */
package net.draviria.justifylasers.fizzler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record FizzlerSpan(BlockPos source, Vec3 start, Direction facing, Direction across, int width,
        double length, boolean lethal) {
    public FizzlerSpan {
        source = source.immutable();
        // Distinct axes keep normal() non-zero. A NaN length passes both range checks but fails
        // the finiteness test.
        if (width < 1 || width > 3 || length <= 0.0 || length > FizzlerSettings.MAX_LENGTH + 1
                || !Double.isFinite(length) || facing.getAxis() == across.getAxis())
            throw new IllegalArgumentException("Invalid field span");
    }

    public Vec3 axis() {
        return Vec3.atLowerCornerOf(facing.getUnitVec3i());
    }

    public Vec3 u() {
        return Vec3.atLowerCornerOf(across.getUnitVec3i());
    }

    public Vec3 normal() {
        return u().cross(axis());
    }

    public Vec3 point(double u, double axial) {
        return start.add(u().scale(u)).add(axis().scale(axial));
    }

    public AABB bounds() {
        // Both corners lie in one plane, so the box is flat along the normal until the inflate
        // gives it 0.07 of thickness.
        return new AABB(point(0, 0), point(width, length)).inflate(0.035);
    }

    public boolean touches(AABB box, Vec3 delta) {
        return Double.isFinite(contactFraction(box, delta));
    }

    public double contactFraction(AABB box, Vec3 delta) {
        Vec3 radius = new Vec3((box.maxX - box.minX) / 2, (box.maxY - box.minY) / 2,
                (box.maxZ - box.minZ) / 2);
        // Growing the field by the box's half-extents reduces the test to the box center. With
        // delta (2,0,0) and a hit 0.5 ahead of the center, the result is 1.0 / 4 = 0.25.
        AABB scaled = bounds().inflate(radius.x, radius.y, radius.z);
        Vec3 center = box.getCenter();
        if (scaled.contains(center)) return 0;
        if (delta.lengthSqr() < 1.0e-16) return Double.POSITIVE_INFINITY;
        return scaled.clip(center, center.add(delta))
                .map(hit -> Mth.clamp(
                        hit.subtract(center).dot(delta) / delta.lengthSqr(), 0, 1))
                .orElse(Double.POSITIVE_INFINITY);
    }

    public double rayDistance(Vec3 start, Vec3 end) {
        AABB box = bounds();
        return box.contains(start) ? 0
                : box.clip(start, end).map(start::distanceTo).orElse(Double.POSITIVE_INFINITY);
    }
}
