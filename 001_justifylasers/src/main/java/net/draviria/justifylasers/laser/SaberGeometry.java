package net.draviria.justifylasers.laser;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Finite-segment contact and facing tests used by sabers. */
public final class SaberGeometry {
	public record Segment(Vec3 start, Vec3 end) {
		public Vec3 at(double t) {
			return start.lerp(end, t);
		}
	}

	/** 3D cone test: angle between forward and direction within arc/2 degrees; a zero-length direction always passes. */
	public static boolean faces(Vec3 forward, Vec3 toward, double arcDegrees) {
		if (toward.lengthSqr() < 1.0E-10D) {
			return true;
		}
		// For an arcDegrees of 90, the dot product must be at least cos 45°, about 0.707.
		return forward.normalize().dot(toward.normalize()) >= Math.cos(Math.toRadians(arcDegrees * 0.5D));
	}

/** Midpoint of the closest point pair of two finite segments. Returns null when a segment is degenerate or they are farther apart than `radius`. */
public static Vec3 contact(Segment first, Segment second, double radius) {
	Vec3 a = first.end.subtract(first.start);
	Vec3 b = second.end.subtract(second.start);
	Vec3 r = first.start.subtract(second.start);
	double aa = a.dot(a), ab = a.dot(b), bb = b.dot(b), ar = a.dot(r), br = b.dot(r);
	double s = 0.0, t = 0.0;
	// Checked before the divisions by aa and bb below.
	if (aa < 1.0e-10D || bb < 1.0e-10D) return null;
	double denom = aa * bb - ab * ab;
	// A near-zero denom means the segments are parallel, so s stays 0 and t comes from projecting
	// first.start onto the second segment.
	if (denom > 1.0e-10D) s = Mth.clamp((ab * br - bb * ar) / denom, 0.0, 1.0);
	t = (ab * s + br) / bb;
	// When t falls off the second segment, clamp it to the nearer endpoint and reproject that
	// endpoint onto the first segment to get s.
	if (t < 0.0D) {
		t = 0.0D;
		s = Mth.clamp(-ar / aa, 0.0, 1.0);
	} else if (t > 1.0D) {
		t = 1.0D;
		s = Mth.clamp((ab - ar) / aa, 0.0, 1.0);
	}
	Vec3 first_point = first.at(s);
	Vec3 second_point = second.at(t);
	return first_point.distanceToSqr(second_point) <= radius * radius
			? first_point.lerp(second_point, 0.5D)
			: null;
}

	private SaberGeometry() {
	}
}
