/*
 * Builds an elliptical splash mark on a surface, stretched along the impact's sliding direction,
 * and samples points within it.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.minecraft.world.phys.Vec3;

public record GelSplashFootprint(Vec3 center, Vec3 along, Vec3 across, double major, double minor) {
	/**
	 * e.g. velocity (1,−1,0) on normal (0,1,0) gives slope 1 and stretch 1.8, so radius 1 yields
	 * minor 1, major 1.8 and a centre pushed 0.52 ahead. Head-on hits take an arbitrary in-plane
	 * axis.
	 */
	public static GelSplashFootprint of(Vec3 point, Vec3 normal, Vec3 velocity, double radius) {
		Vec3 n = normal.normalize();
		var tangent = velocity.subtract(n.scale(velocity.dot(n)));
		double speed = velocity.length();
		double slope = speed > 1.0e-8
				? tangent.length() / Math.max(speed * 0.25, Math.abs(velocity.dot(n))) : 0;
		double stretch = 1 + Math.min(3, slope * 0.8);
		var along = tangent.lengthSqr() > 1.0e-10 ? tangent.normalize()
				: n.cross(Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
		double minor = Math.max(0.08, Math.min(24, radius));
		double major = Math.min(24, minor * stretch);
		return new GelSplashFootprint(point.add(along.scale((major - minor) * 0.65)), along,
				n.cross(along), major, minor);
	}

	/**
	 * Fraction scales the radius; a fraction of 1 lies on the rim.
	 */
	public Vec3 sample(double angle, double fraction) {
		return center.add(along.scale(Math.cos(angle) * major * fraction))
				.add(across.scale(Math.sin(angle) * minor * fraction));
	}
}
