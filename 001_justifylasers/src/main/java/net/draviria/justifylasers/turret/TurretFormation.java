/*
 * Tests and finds rows of four positions evenly spaced along one horizontal direction. row checks
 * a given order. find tries every ordered pair as the first two, predicts the third and fourth at
 * two and three steps from the first, and takes the closest unused positions within 0.3.
 */
package net.draviria.justifylasers.turret;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class TurretFormation {
    public static boolean row(List<Vec3> positions) {
        if (positions.size() != 4) {
            return false;
        }
        Vec3 interval = positions.get(1).subtract(positions.get(0));
        double spacing = interval.horizontalDistance();
        // The first step must be 0.8 to 2.5 horizontally and rise at most 0.25. The step is then
        // flattened, so every later position, height included, must lie within 0.3 (squared 0.09)
        // of first plus index times step.
        if (spacing < .8 || spacing > 2.5 || Math.abs(interval.y) > .25) {
            return false;
        }
        interval = new Vec3(interval.x, 0, interval.z);
        for (int index = 1; index < 4; index++) {
            if (positions.get(index).distanceToSqr(positions.get(0).add(interval.scale(index))) > .09) {
                return false;
            }
        }
        return true;
    }

    public static int[] find(List<Vec3> positions) {
        for (int first = 0; first < positions.size(); first++) {
            for (int second = 0; second < positions.size(); second++) {
                if (first == second) {
                    continue;
                }
                // For x at 0, 1.5, 3 and 4.5 with equal y and z, the pair (0, 1) predicts 3 and
                // 4.5 and yields 0, 1, 2, 3.
                Vec3 interval = positions.get(second).subtract(positions.get(first));
                if (interval.horizontalDistance() < .8 || interval.horizontalDistance() > 2.5
                    || Math.abs(interval.y) > .25) {
                    continue;
                }
                interval = new Vec3(interval.x, 0, interval.z);
                int third = nearest(positions, positions.get(first).add(interval.scale(2)),
                    first, second, -1);
                if (third < 0) {
                    continue;
                }
                int fourth = nearest(positions, positions.get(first).add(interval.scale(3)),
                    first, second, third);
                if (fourth >= 0) {
                    return new int[]{first, second, third, fourth};
                }
            }
        }
        return new int[0];
    }

    /**
     * Returns the index strictly nearest under squared distance 0.09, skipping the given indices,
     * or -1. Passing -1 as third excludes nothing more.
     */
    private static int nearest(List<Vec3> positions, Vec3 target, int first, int second, int third) {
        int result = -1;
        double distance = .09;
        for (int index = 0; index < positions.size(); index++) {
            if (index == first || index == second || index == third) {
                continue;
            }
            double candidate = positions.get(index).distanceToSqr(target);
            if (candidate < distance) {
                distance = candidate;
                result = index;
            }
        }
        return result;
    }

    private TurretFormation() {
    }
}
