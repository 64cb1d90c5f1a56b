/*
 * Static vector helpers for laser optics: reflection, yaw and pitch to a unit normal, solving for
 * a mirror normal that aims a beam at a target, and remapping block-local points onto a mounting
 * face. mix blends packed RGB colours.
 */
package net.draviria.justifylasers.laser;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class OpticalGeometry {
    public static final double EPSILON = 1.0E-4;
    private OpticalGeometry() {}

    /**
     * Computes d - 2(d·n)n; both inputs are normalised first, so their lengths do not matter.
     */
    public static Vec3 reflect(Vec3 incoming, Vec3 n) {
        Vec3 d = incoming.normalize();
        n = n.normalize();
        return d.subtract(n.scale(2.0 * d.dot(n))).normalize();
    }

    /**
     * Yaw 0 with pitch 0 gives (0, 0, 1), and pitch 90 gives (0, 1, 0).
     */
    public static Vec3 normal(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /**
     * Searches along the incoming beam, inside the sphere of the given radius,
     * for a mirror whose plane passes through the centre and reflects the beam
     * towards the target; returns its normal, or null if there is none.
     */
    public static @Nullable Vec3 aimMirror(Vec3 center, Vec3 start, Vec3 incoming,
            Vec3 target, double radius) {
        Vec3 d = incoming.normalize();
        // q is the point on the beam line nearest the centre, and h is half the chord the beam
        // cuts through the sphere.
        Vec3 q = start.add(d.scale(center.subtract(start).dot(d)));
        double off = q.distanceToSqr(center);
        if (off >= radius * radius) return null;
        double h = Math.sqrt(radius * radius - off), lo = -h, hi = h;
        // Bisects along the chord: n bisects the beam and the direction to the target, and the
        // sign says which side of the centre the plane through p lies on.
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) * 0.5;
            Vec3 p = q.add(d.scale(mid));
            Vec3 n = d.subtract(target.subtract(p).normalize());
            if (p.subtract(center).dot(n) > 0) hi = mid; else lo = mid;
        }
        Vec3 p = q.add(d.scale((lo + hi) * 0.5));
        Vec3 n = d.subtract(target.subtract(p).normalize());
        // Rejects a target straight along the beam (zero normal), a plane still off the centre,
        // and a point behind start.
        return n.lengthSqr() < 1.0E-10
                || Math.abs(p.subtract(center).dot(n.normalize())) > 1.0E-7
                || p.subtract(start).dot(d) < 0 ? null : n.normalize();
    }

    public static Vec3 mounted(Vec3 p, Direction f) {
        return switch (f) {
            case UP -> p;
            case DOWN -> new Vec3(p.x, 1 - p.y, 1 - p.z);
            case NORTH -> new Vec3(p.x, p.z, 1 - p.y);
            case SOUTH -> new Vec3(p.x, 1 - p.z, p.y);
            case EAST -> new Vec3(p.y, 1 - p.x, p.z);
            case WEST -> new Vec3(1 - p.y, p.x, p.z);
        };
    }

    /**
     * Adds colours in gamma-2.2 linear light, then scales so the brightest channel is at most 1:
     * red plus green gives 0xFFFF00, and red plus red stays 0xFF0000.
     */
    public static int mix(int a, int b) {
        double r = p(a >> 16 & 255) + p(b >> 16 & 255);
        double g = p(a >> 8 & 255) + p(b >> 8 & 255);
        double blue = p(a & 255) + p(b & 255);
        double s = Math.max(1.0, Math.max(r, Math.max(g, blue)));
        return channel(r / s) << 16 | channel(g / s) << 8 | channel(blue / s);
    }
    private static double p(int c) { return Math.pow(c / 255.0, 2.2); }
    private static int channel(double c) {
        return (int) Math.round(255.0 * Math.pow(c, 1.0 / 2.2));
    }
}
