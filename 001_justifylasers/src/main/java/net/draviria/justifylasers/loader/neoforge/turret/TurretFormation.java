/*
 * Tests for, and searches for, four points spaced evenly along a level line. The first step must
 * span 0.8 to 2.5 blocks horizontally and at most 0.25 vertically. Each later point must lie
 * within 0.3 of where repeating that step predicts.
 */
package net.draviria.justifylasers.loader.neoforge.turret;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Detects four positions standing in an evenly spaced, level row. */
public final class TurretFormation {
    public static boolean row(List<Vec3> points) {
        if (points.size() != 4) {
            return false;
        }
        Vec3 step = points.get(1).subtract(points.get(0));
        double spacing = step.horizontalDistance();
        if (spacing < 0.8 || spacing > 2.5 || Math.abs(step.y) > 0.25) {
            return false;
        }
        step = new Vec3(step.x, 0, step.z);
        for (int i = 1; i < 4; ++i) {
            // Points are compared against the flattened step, so points 2 and 3 must also lie
            // within 0.3 in height of point 0.
            if (points.get(i).distanceToSqr(points.get(0).add(step.scale(i))) > 0.09) {
                return false;
            }
        }
        return true;
    }

    public static int[] find(List<Vec3> points) {
        for (int a = 0; a < points.size(); ++a) {
            for (int b = 0; b < points.size(); ++b) {
                if (a == b) {
                    continue;
                }
                Vec3 step = points.get(b).subtract(points.get(a));
                if (step.horizontalDistance() < 0.8 || step.horizontalDistance() > 2.5 || Math.abs(step.y) > 0.25) {
                    continue;
                }
                step = new Vec3(step.x, 0, step.z);
                // For a=(0,64,0) and b=(1.5,64,0), the third and fourth points are sought near
                // (3,64,0) and (4.5,64,0).
                int c = nearest(points, points.get(a).add(step.scale(2)), a, b, -1);
                if (c < 0) {
                    continue;
                }
                int d = nearest(points, points.get(a).add(step.scale(3)), a, b, c);
                if (d >= 0) {
                    return new int[]{a, b, c, d};
                }
            }
        }
        // An empty array means no ordered pair extends to four points, which includes every list
        // shorter than four.
        return new int[0];
    }

    private static int nearest(List<Vec3> p, Vec3 target, int a, int b, int c) {
        int found = -1;
        // Starting best at 0.09 accepts only points closer than 0.3, and the excluded indices stop
        // a point from being used twice; -1 means nothing matched.
        double best = 0.09;
        for (int i = 0; i < p.size(); ++i) {
            if (i == a || i == b || i == c) {
                continue;
            }
            double d = p.get(i).distanceToSqr(target);
            if (d < best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    private TurretFormation() {
    }
}
