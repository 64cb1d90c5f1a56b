/*
 * Samples a tube's centreline between two ports into 65 points with running arc lengths, then
 * converts distances along it to positions and positions back to distances. The constructor fills
 * both arrays once, and point and nearest only read them along with the ports' outward directions.
 * Distances below zero or past length continue straight out of the entrance or exit port, and
 * nearest returns values in that same extended range.
 */
package net.draviria.justifylasers.loader.neoforge.tube;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Samples the centreline through a tube between two of its ports. */
public final class TubePath {
    private static final int STEPS = 64;

    private final Vec3[] points = new Vec3[STEPS + 1];
    private final double[] distance = new double[STEPS + 1];
    public final TubeKind kind;
    public final int entrance;
    public final int exit;

    public TubePath(TubeKind k, int a, int b) {
        kind = k;
        entrance = a;
        exit = b;
        List<TubeKind.Port> ports = k.ports();
        // Ports must be two distinct indices within the kind's port list.
        if (a < 0 || b < 0 || a >= ports.size() || b >= ports.size() || a == b) {
            throw new IllegalArgumentException("Tube ports");
        }
        Vec3 start = ports.get(a).center();
        Vec3 end = ports.get(b).center();
        for (int i = 0; i <= STEPS; ++i) {
            double t = i / (double) STEPS;
            // A positive radius gives a quarter circle in the XZ plane between (0,0,0) and
            // (radius,0,radius), run backwards unless the entrance is port 0; the port centres are
            // unused in this case.
            if (k.radius > 0) {
                double angle = (a == 0 ? t : 1 - t) * Math.PI / 2;
                points[i] = new Vec3(k.radius * (1 - Math.cos(angle)), 0, k.radius * Math.sin(angle));
            } else if ((a < 2) == (b < 2)) {
                points[i] = start.lerp(end, t);
            } else {
                Vec3 corner = new Vec3(0, 0, 2);
                points[i] = start.scale((1 - t) * (1 - t)).add(corner.scale(2 * t * (1 - t))).add(end.scale(t * t));
            }
            if (i > 0) {
                distance[i] = distance[i - 1] + points[i].distanceTo(points[i - 1]);
            }
        }
    }

    public double length() {
        return distance[STEPS];
    }

    public Vec3 point(double at) {
        if (at < 0) {
            return points[0].add(Vec3.atLowerCornerOf(kind.ports().get(entrance).outward().getUnitVec3i()).scale(-at));
        }
        if (at > length()) {
            return points[STEPS].add(Vec3.atLowerCornerOf(kind.ports().get(exit).outward().getUnitVec3i()).scale(at - length()));
        }
        int low = 0;
        int high = STEPS;
        // Keeps distance[low] <= at < distance[high] until the two samples are adjacent.
        while (low + 1 < high) {
            int mid = (low + high) / 2;
            if (distance[mid] <= at) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // The floor on the divisor guards against zero-length segments.
        return points[low].lerp(points[high], (at - distance[low]) / Math.max(1.0e-9, distance[high] - distance[low]));
    }

    public double nearest(Vec3 p) {
        double best = Double.POSITIVE_INFINITY;
        double at = 0;
        for (int i = 0; i < STEPS; ++i) {
            Vec3 a = points[i];
            Vec3 b = points[i + 1];
            double x = b.x - a.x;
            double y = b.y - a.y;
            double z = b.z - a.z;
            double t = Mth.clamp(((p.x - a.x) * x + (p.y - a.y) * y + (p.z - a.z) * z) / (x * x + y * y + z * z), 0, 1);
            double dx = p.x - a.x - x * t;
            double dy = p.y - a.y - y * t;
            double dz = p.z - a.z - z * t;
            double error = dx * dx + dy * dy + dz * dz;
            if (error < best) {
                best = error;
                at = distance[i] + t * (distance[i + 1] - distance[i]);
            }
        }
        TubeKind.Port begin = kind.ports().get(entrance);
        double before = p.subtract(begin.center()).dot(Vec3.atLowerCornerOf(begin.outward().getUnitVec3i()));
        // A point outside the entrance whose closest sample lies within 0.05 of the start maps to
        // a negative distance, mirroring point.
        if (before > 0 && at < 0.05) {
            return -before;
        }
        TubeKind.Port end = kind.ports().get(exit);
        double after = p.subtract(end.center()).dot(Vec3.atLowerCornerOf(end.outward().getUnitVec3i()));
        return after > 0 && at > length() - 0.05 ? length() + after : at;
    }
}
