/*
 * Geometry of one live funnel column: a cylinder of the given diameter that runs length blocks
 * from start along facing and moves at speed. From these fields it derives the end point, the flow
 * vector and an axis-aligned bounding box. It also splits points into axial and radial parts and
 * tests whether an entity box overlaps the column.
 */
package net.draviria.justifylasers.loader.neoforge.funnel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record FunnelSpan(BlockPos source, Vec3 start, Direction facing, double length, int speed,
						 boolean reversed, double phase, int diameter) {
	public FunnelSpan(BlockPos source, Vec3 start, Direction facing, double length, int speed,
					  boolean reversed, double phase) {
		this(source, start, facing, length, speed, reversed, phase, 2);
	}

	public FunnelSpan {
		if (source == null || start == null || facing == null || !Double.isFinite(start.lengthSqr())
				|| !Double.isFinite(length) || length < 0 || length > FunnelSettings.MAX_LENGTH + 0.01
				|| speed < 1 || speed > FunnelSettings.MAX_SPEED
				|| !Double.isFinite(phase) || phase < 0 || phase > FunnelSettings.MAX_LENGTH + 1
				|| diameter < 1 || diameter > 3) throw new IllegalArgumentException("Invalid excursion funnel span");
		source = source.immutable();
	}
	public Vec3 axis() { return Vec3.atLowerCornerOf(facing.getUnitVec3i()); }
	public Vec3 end() { return start.add(axis().scale(length)); }
	/**
	 * The flow vector has length speed/20, so speed 20 gives 1.0 along the axis, negated when
	 * reversed.
	 */
	public Vec3 flow() { return axis().scale((reversed ? -1 : 1) * speed / 20.0); }
	public double radius() { return diameter * 0.5; }
	public int color() { return reversed ? 0xff982f : 0x268dff; }
	public AABB bounds() {
		Vec3 axis = axis();
		// The box is inflated only across the axis. For an axis of (1,0,0), x grows by 0 while y
		// and z grow by the radius, so the box wraps the cylinder's square cross-section.
		return new AABB(start, end()).inflate(
				radius() * (1 - Math.abs(axis.x)), radius() * (1 - Math.abs(axis.y)), radius() * (1 - Math.abs(axis.z)));
	}
	public double axial(Vec3 p) { return p.subtract(start).dot(axis()); }
	public Vec3 radial(Vec3 p) {
		Vec3 d = p.subtract(start); return d.subtract(axis().scale(d.dot(axis())));
	}
	/** Whether the body overlaps the funnel column. */
	public boolean contains(AABB body) {
		// The cheap box test rejects first, and spans shorter than 0.001 never contain anything.
		// Next, the body centre's projection is clamped onto the segment, and the point of the
		// body nearest that axis point is found. The body overlaps only when that point lies
		// strictly within the radius.
		if (length < 0.001 || !bounds().inflate(0.02).intersects(body)) return false;
		Vec3 center = body.getCenter();
		double t = axial(center);
		Vec3 onAxis = start.add(axis().scale(Mth.clamp(t, 0, length)));
		Vec3 nearest = new Vec3(
				Mth.clamp(onAxis.x, body.minX, body.maxX),
				Mth.clamp(onAxis.y, body.minY, body.maxY),
				Mth.clamp(onAxis.z, body.minZ, body.maxZ));
		return nearest.distanceToSqr(onAxis) < radius() * radius();
	}
}
