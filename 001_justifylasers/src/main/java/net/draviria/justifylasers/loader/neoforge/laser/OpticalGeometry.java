/*
 * Vector helpers for laser paths: reflecting a direction off a plane, turning yaw and pitch into a
 * unit normal, finding the mirror orientation that sends a beam to a target, remapping cube-local
 * coordinates for a mount face, and blending packed RGB colours. For unit d and out, a mirror with
 * normal d - out turns d into out under the same rule reflect applies, which aimMirror relies on.
 */
package net.draviria.justifylasers.loader.neoforge.laser;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class OpticalGeometry {
    public static final double EPSILON = 0.0001D;

    private OpticalGeometry() {}

    public static Vec3 reflect(Vec3 in, Vec3 normalVec) {
        Vec3 d = in.normalize(), n = normalVec.normalize();
        return d.subtract(n.scale(2.0 * d.dot(n))).normalize();
    }

    public static Vec3 normal(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // Yaw 0 and pitch 0 give (0, 0, 1); yaw 90 gives about (-1, 0, 0); pitch 90 gives about
        // (0, 1, 0).
        return new Vec3(-Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    // Finds the mirror normal at the point where `in`, entering at `from`, hits the sphere of `radius`
    // around `center`, so that it reflects toward `to`; null if the ray misses or no such point exists.
    @Nullable public static Vec3 aimMirror(Vec3 center, Vec3 from, Vec3 in, Vec3 to, double radius) {
        // q is the point on the ray closest to center, so mid = 0 is q and the chord through the
        // sphere runs from -span to +span.
        Vec3 d = in.normalize(), q = from.add(d.scale(center.subtract(from).dot(d)));
        double offsetSqr = q.distanceToSqr(center);
        if (offsetSqr >= radius * radius) return null;
        double span = Math.sqrt(radius * radius - offsetSqr), lo = -span, hi = span;
        // Bisection looks for the chord point where the mirror plane with normal d - out passes
        // through center; 60 halvings shrink the interval far below the 1e-7 check.
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) * 0.5;
            Vec3 p = q.add(d.scale(mid));
            Vec3 out = to.subtract(p).normalize();
            Vec3 n = d.subtract(out);
            if (p.subtract(center).dot(n) > 0) hi = mid;
            else lo = mid;
        }
        Vec3 hit = q.add(d.scale((lo + hi) * 0.5)), out = to.subtract(hit).normalize(), n = d.subtract(out);
        // Rejects a target straight along d (zero normal), a chord with no root, and a hit that
        // lies behind from.
        if (n.lengthSqr() < 1.0E-10 || Math.abs(hit.subtract(center).dot(n.normalize())) > 1.0E-7
                || hit.subtract(from).dot(d) < 0) {
            return null;
        }
        return n.normalize();
    }

    public static Vec3 mounted(Vec3 s, Direction mount) {
        double x = s.x, y = s.y, z = s.z;
        return switch (mount) {
            case UP -> s;
            case DOWN -> new Vec3(x, 1 - y, 1 - z);
            case NORTH -> new Vec3(x, z, 1 - y);
            case SOUTH -> new Vec3(x, 1 - z, y);
            case EAST -> new Vec3(y, 1 - x, z);
            case WEST -> new Vec3(1 - y, x, z);
        };
    }

    public static int mix(int a, int b) {
        double r = Math.pow(((a >> 16) & 255) / 255.0, 2.2) + Math.pow(((b >> 16) & 255) / 255.0, 2.2);
        double g = Math.pow(((a >> 8) & 255) / 255.0, 2.2) + Math.pow(((b >> 8) & 255) / 255.0, 2.2);
        double v = Math.pow((a & 255) / 255.0, 2.2) + Math.pow((b & 255) / 255.0, 2.2);
        // Dividing every channel by the largest sum keeps their ratios: red 0xFF0000 mixed with
        // itself gives r = 2 and m = 2, so the result is 0xFF0000; red plus green 0x00FF00 gives
        // 0xFFFF00.
        double m = Math.max(1, Math.max(r, Math.max(g, v)));
        return (ch(r / m) << 16) | (ch(g / m) << 8) | ch(v / m);
    }

    private static int ch(double v) {
        return (int) Math.round(255 * Math.pow(v, 1 / 2.2));
    }
}
