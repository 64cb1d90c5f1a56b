/*
 * One immutable straight funnel segment with geometry helpers. From its cardinal facing it derives
 * the axis, end point, per-tick flow, box bounds and a beam-containment test for entity boxes.
 * FunnelRouting builds chains of these, carrying phase from span to span.
 */
package net.draviria.justifylasers.funnel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** One straight, immutable segment of an excursion funnel beam. */
public record FunnelSpan(BlockPos source, Vec3 start, Direction facing, double length, int speed,
        boolean reversed, double phase, int diameter) {
    /**
     * Diameter defaults to 2.
     */
    public FunnelSpan(BlockPos source, Vec3 start, Direction facing, double length, int speed, boolean reversed,
            double phase) { this(source, start, facing, length, speed, reversed, phase, 2); }

    public FunnelSpan {
        // Length may exceed MAX_LENGTH by 0.01 and phase by 1, leaving tolerance for routed spans;
        // source is then stored immutably.
        if (source == null || start == null || facing == null || !Double.isFinite(start.lengthSqr())
                || !Double.isFinite(length) || length < 0 || length > FunnelSettings.MAX_LENGTH + 0.01
                || speed < 1 || speed > FunnelSettings.MAX_SPEED || !Double.isFinite(phase) || phase < 0
                || phase > FunnelSettings.MAX_LENGTH + 1 || diameter < 1 || diameter > 3) {
            throw new IllegalArgumentException("Invalid excursion funnel span");
        }
        source = source.immutable();
    }

    public Vec3 axis() { return Vec3.atLowerCornerOf(facing.getUnitVec3i()); }
    public Vec3 end() { return start.add(axis().scale(length)); }
    /**
     * Speed divided by 20 per tick, signed by reversal; speed 3 gives 0.15 along or against the
     * axis.
     */
    public Vec3 flow() { return axis().scale((reversed ? -1 : 1) * speed / 20.0); }
    public double radius() { return diameter * 0.5; }
    public int color() { return reversed ? 0xFF982F : 0x268DFF; }
    /**
     * Inflates only across the axis, since 1 - |1| is 0 along it; facing UP with diameter 2 widens
     * x and z by 1.
     */
    public AABB bounds() {
        Vec3 axis = axis();
        return new AABB(start, end()).inflate(radius() * (1 - Math.abs(axis.x)),
                radius() * (1 - Math.abs(axis.y)), radius() * (1 - Math.abs(axis.z)));
    }

    /**
     * Signed distance of a point along the axis from start; radial returns the perpendicular
     * remainder.
     */
    public double axial(Vec3 point) { return point.subtract(start).dot(axis()); }
    public Vec3 radial(Vec3 point) {
        Vec3 delta = point.subtract(start);
        return delta.subtract(axis().scale(delta.dot(axis())));
    }

    /**
     * After a box pre-check with 0.02 slack, the body centre's axial position is clamped onto the
     * segment. The box point nearest that axis point must then lie within the radius.
     */
    public boolean contains(AABB body) {
        if (length < 0.001 || !bounds().inflate(0.02).intersects(body)) return false;
        Vec3 center = body.getCenter();
        double along = axial(center);
        Vec3 axisPoint = start.add(axis().scale(Mth.clamp(along, 0.0, length)));
        Vec3 nearest = new Vec3(Mth.clamp(axisPoint.x, body.minX, body.maxX),
                Mth.clamp(axisPoint.y, body.minY, body.maxY), Mth.clamp(axisPoint.z, body.minZ, body.maxZ));
        return nearest.distanceToSqr(axisPoint) < radius() * radius();
    }
}
