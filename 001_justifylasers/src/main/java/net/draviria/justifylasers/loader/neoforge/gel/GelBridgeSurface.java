/*
 * Maps rays onto the gel grid laid over light bridges. The level overload collects spans near the
 * segment from LightBridgeNetwork and keeps the closest hit. The span overload intersects the
 * bridge plane, builds a u/v basis on it and snaps the hit into a one-block cell, which it returns
 * as a bridge GelFace. valid casts a short ray back through a face's centre and checks that the
 * bridge still yields that same face. Coatings on ordinary blocks instead need an unchanged block
 * state that GelSurfacePolicy allows.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeSpan;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Continuous finite surface membership for placed span-gel cells. */
public final class GelBridgeSurface {
	public record Hit(GelFace face, Vec3 point, double distance) {}

	public static Hit ray(Level level, Vec3 from, Vec3 to) {
		Hit nearest = null;
		for (LightBridgeSpan span : LightBridgeNetwork.fields(level, new AABB(from, to).inflate(0.01))) {
			Hit hit = ray(span, from, to);
			// distance is squared, which keeps the same nearest-first order.
			if (hit != null && (nearest == null || hit.distance < nearest.distance)) nearest = hit;
		}
		return nearest;
	}

	public static Hit ray(LightBridgeSpan span, Vec3 from, Vec3 to) {
		if (!span.active()) return null;
		Vec3 d = to.subtract(from);
		Vec3 baseNormal = span.normal();
		boolean front = !(d.dot(baseNormal) > 0);
		// Rays from behind the bridge hit its back face, which is offset by 1/16 block and faces the other way.
		Vec3 n = front ? baseNormal : baseNormal.reverse();
		double denom = d.dot(n);
		// A denominator near zero or positive means the ray runs parallel to the chosen face or
		// away from it.
		if (denom >= -1.0E-10) return null;
		Vec3 plane = span.point(0, 0, .5).subtract(front ? Vec3.ZERO : baseNormal.scale(.0625));
		double t = plane.subtract(from).dot(n) / denom;
		// t is the fraction along from-to, with a small tolerance so that endpoints lying on the
		// plane still count.
		if (t < -1.0E-7 || t > 1.0000001) return null;
		Vec3 p = from.add(d.scale(Mth.clamp(t, 0, 1)));
		Vec3 delta = span.point(span.width(), 0, .5)
				.subtract(span.point(0, 0, .5));
		double width = delta.length(); if (width < 1.0E-6) return null;
		Vec3 u = delta.scale(1 / width);
		// v = n × u. When v points against facing, the plane origin moves to the span's far end,
		// so y still runs from 0 to length.
		Vec3 v = n.cross(u);
		if (v.dot(Vec3.atLowerCornerOf(span.facing().getUnitVec3i())) < 0)
			plane = plane.add(Vec3.atLowerCornerOf(span.facing().getUnitVec3i()).scale(span.length()));
		Vec3 local = p.subtract(plane);
		double x = local.dot(u), y = local.dot(v);
		if (x < -1.0E-7 || y < -1.0E-7 || x > width + 1.0E-7 || y > span.length() + 1.0E-7) return null;
		// Clamping just under the edge keeps a hit on the far edge in the last cell. For width 3
		// and x = 3, cellX is 2. For width 2.5, the last frame is 0.5 wide.
		int cellX = Mth.floor(Mth.clamp(x, 0, Math.max(0, width - 1.0E-7)));
		int cellY = Mth.floor(Mth.clamp(y, 0, Math.max(0, span.length() - 1.0E-7)));
		Vec3 origin = plane.add(u.scale(cellX)).add(v.scale(cellY));
		GelFace.Frame frame = new GelFace.Frame(origin, u, v, Math.min(1, width - cellX), Math.min(1, span.length() - cellY));
		return new Hit(new GelFace(BlockPos.containing(origin),
				Direction.getApproximateNearest(n.x, n.y, n.z), 0, frame), p, from.distanceToSqr(p));
	}

	public static boolean valid(Level level, GelFace face) {
		if (!face.bridge()) return false;
		Vec3 p = face.point(face.frame().width() * .5, face.frame().height() * .5);
		Vec3 n = face.normal();
		// The ray starts 0.02 in front of the face centre and ends 0.02 behind it.
		Hit hit = ray(level, p.add(n.scale(.02)), p.subtract(n.scale(.02)));
		return hit != null && hit.point.distanceToSqr(p) < 1.0E-8 && hit.face.equals(face);
	}

	public static boolean valid(Level level, GelPaint.Coating coating) {
		return coating.face().bridge() ? valid(level, coating.face())
				: level.getBlockState(coating.face().pos()).equals(coating.support())
				&& GelSurfacePolicy.allows(coating.support());
	}

	private GelBridgeSurface() {}
}
