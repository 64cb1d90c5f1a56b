/*
 * Samples a path through a tube kind from one port to another into 65 points with running arc
 * lengths, then converts between arc length and position both ways. The constructor fills both
 * tables once. point turns a distance into a position, and nearest projects a position back to a
 * distance. Both continue the path in a straight line past either end along that port's outward
 * direction, with negative distances before the entrance and distances beyond length after the
 * exit.
 */
package net.draviria.justifylasers.tube;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TubePath {
    private static final int STEPS = 64;
    private final Vec3[] points = new Vec3[STEPS + 1];
    private final double[] distance = new double[STEPS + 1];
    public final TubeKind kind;
    public final int entrance, exit;

    public TubePath(TubeKind kind, int entrance, int exit) {
        this.kind = kind;
        this.entrance = entrance;
        this.exit = exit;
        List<TubeKind.Port> ports = kind.ports();
        // Rejects port indices out of range and a path that enters and leaves by the same port.
        if (entrance < 0 || exit < 0 || entrance >= ports.size()
                || exit >= ports.size() || entrance == exit) {
            throw new IllegalArgumentException("Tube ports");
        }
        Vec3 start = ports.get(entrance).center(), end = ports.get(exit).center();
        for (int i = 0; i <= STEPS; i++) {
            double t = (double) i / STEPS;
            // A kind with a radius ignores the port centres and traces a quarter circle from the
            // origin to (radius, 0, radius), walked in reverse unless entering through port 0.
            // Ports whose indices are both below 2, or both 2 or above, are joined straight.
            // Otherwise a quadratic Bezier bends through the control point (0, 0, 2).
            if (kind.radius > 0) {
                double angle = (entrance == 0 ? t : 1 - t) * Math.PI / 2;
                points[i] = new Vec3(
                    kind.radius * (1 - Math.cos(angle)), 0, kind.radius * Math.sin(angle));
            } else if ((entrance < 2) == (exit < 2)) {
                points[i] = start.lerp(end, t);
            } else {
                Vec3 control = new Vec3(0, 0, 2);
                points[i] = start.scale((1 - t) * (1 - t))
                    .add(control.scale(2 * t * (1 - t))).add(end.scale(t * t));
            }
            // distance[0] keeps its default 0, so each entry is the arc length from the first
            // point.
            if (i > 0) {
                distance[i] = distance[i - 1] + points[i].distanceTo(points[i - 1]);
            }
        }
    }

    public double length() {
        return distance[STEPS];
    }

    public Vec3 point(double d) {
        if (d < 0) {
            return points[0].add(Vec3.atLowerCornerOf(
                kind.ports().get(entrance).outward().getUnitVec3i()).scale(-d));
        }
        if (d > length()) {
            return points[STEPS].add(Vec3.atLowerCornerOf(
                kind.ports().get(exit).outward().getUnitVec3i()).scale(d - length()));
        }
        // Keeps distance[low] <= d, so the loop ends with high = low + 1 around d. For d equal to
        // length, low stops at 63 and the fraction is 1, giving the last point. The 1.0E-9 floor
        // avoids dividing by zero across coincident points.
        int low = 0, high = STEPS;
        while (low + 1 < high) {
            int middle = (low + high) / 2;
            if (distance[middle] <= d) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return points[low].lerp(points[high],
            (d - distance[low]) / Math.max(1.0E-9, distance[high] - distance[low]));
    }

    public double nearest(Vec3 point) {
        double best = Double.POSITIVE_INFINITY, result = 0;
        for (int i = 0; i < STEPS; i++) {
            Vec3 a = points[i], b = points[i + 1];
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
            double squared = dx * dx + dy * dy + dz * dz;
            // t is the clamped projection onto segment i, so summary is the squared distance to
            // that segment and result is the arc length at the foot.
            double t = Mth.clamp(
                ((point.x - a.x) * dx + (point.y - a.y) * dy + (point.z - a.z) * dz) / squared,
                0, 1);
            double x = point.x - a.x - dx * t, y = point.y - a.y - dy * t, z = point.z - a.z - dz * t;
            double summary = x * x + y * y + z * z;
            if (summary < best) {
                best = summary;
                result = distance[i] + t * (distance[i + 1] - distance[i]);
            }
        }
        TubeKind.Port inlet = kind.ports().get(entrance);
        double inward = point.subtract(inlet.center())
            .dot(Vec3.atLowerCornerOf(inlet.outward().getUnitVec3i()));
        // A point past the entrance port's face, whose projection lies within 0.05 of the start,
        // returns minus its depth past the face, as point does for negative d. The exit case adds
        // the depth to length.
        if (inward > 0 && result < 0.05) {
            return -inward;
        }
        TubeKind.Port outlet = kind.ports().get(exit);
        double outward = point.subtract(outlet.center())
            .dot(Vec3.atLowerCornerOf(outlet.outward().getUnitVec3i()));
        return outward > 0 && result > length() - 0.05 ? length() + outward : result;
    }
}
