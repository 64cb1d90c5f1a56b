/*
 * Builds an ellipse on the struck surface from an impact point, normal and velocity. The minor
 * axis is the radius clamped to 0.08–24, the major axis grows with how glancing the hit is, and
 * the centre shifts forward along the tangent; sample maps an angle and a 0–1 fraction onto that
 * ellipse.
 */
package net.draviria.justifylasers.gel;

import net.minecraft.world.phys.Vec3;

/** Oriented elliptical splash footprint, stretched along the impact's tangential velocity. */
public record GelSplashFootprint(Vec3 center, Vec3 along, Vec3 across, double major, double minor) {
	public static GelSplashFootprint of(Vec3 point, Vec3 normal, Vec3 velocity, double radius) {
		Vec3 unitNormal = normal.normalize();
		Vec3 tangent = velocity.subtract(unitNormal.scale(velocity.dot(unitNormal)));
		double speed = velocity.length();
		// With normal (0,1,0) and velocity (1,-1,0) the tangent is (1,0,0) and slope is
		// 1/max(0.35,1)=1, so stretch is 1.8; radius 1 gives major 1.8 and a 0.52 forward offset.
		double slope = speed > 1.0e-8 ? tangent.length() / Math.max(speed * 0.25, Math.abs(velocity.dot(unitNormal))) : 0.0;
		double stretch = 1.0 + Math.min(3.0, slope * 0.8);
		Vec3 along = tangent.lengthSqr() > 1.0e-10 ? tangent.normalize()
			: unitNormal.cross(Math.abs(unitNormal.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
		double minor = Math.max(0.08, Math.min(24.0, radius));
		double major = Math.min(24.0, minor * stretch);
		Vec3 offset = along.scale((major - minor) * 0.65);
		return new GelSplashFootprint(point.add(offset), along, unitNormal.cross(along), major, minor);
	}

	public Vec3 sample(double angle, double fraction) {
		return center.add(along.scale(Math.cos(angle) * major * fraction)).add(across.scale(Math.sin(angle) * minor * fraction));
	}
}
