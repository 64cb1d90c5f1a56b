package net.draviria.justifylasers.physics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.AABB;

/** Fewer, larger terrain boxes for the physics scene. */
public final class CollisionBoxes {
    private static final double EPSILON = 1.0E-7;

    /**
     * Joins boxes that share a whole face, along X, then Z, then Y, until no two can be joined.
     * The result depends only on the set, not on its iteration order, so unchanged terrain gives
     * equal boxes again. Example: the tops of a 3x1 row of full blocks become one 3x1x1 box.
     */
    public static Set<AABB> merge(Set<AABB> boxes) {
        var current = new ArrayList<>(boxes);
        boolean joined = true;
        while (joined) {
            joined = false;
            for (int axis : new int[] {0, 2, 1}) {
                int before = current.size();
                current = join(current, axis);
                joined |= current.size() < before;
            }
        }
        return new HashSet<>(current);
    }

    /** One pass along an axis: sorted by the other two extents, then by start on the axis. */
    private static ArrayList<AABB> join(List<AABB> boxes, int axis) {
        var sorted = new ArrayList<>(boxes);
        Comparator<AABB> order = Comparator.comparingDouble(box -> min(box, (axis + 1) % 3));
        order = order.thenComparingDouble(box -> max(box, (axis + 1) % 3))
                .thenComparingDouble(box -> min(box, (axis + 2) % 3))
                .thenComparingDouble(box -> max(box, (axis + 2) % 3))
                .thenComparingDouble(box -> min(box, axis))
                .thenComparingDouble(box -> max(box, axis));
        sorted.sort(order);
        var result = new ArrayList<AABB>();
        AABB run = null;
        for (AABB box : sorted) {
            if (run != null && sameFace(run, box, axis) && Math.abs(max(run, axis) - min(box, axis)) < EPSILON) {
                run = run.minmax(box);
            } else {
                if (run != null) result.add(run);
                run = box;
            }
        }
        if (run != null) result.add(run);
        return result;
    }

    private static boolean sameFace(AABB a, AABB b, int axis) {
        for (int other : new int[] {(axis + 1) % 3, (axis + 2) % 3})
            if (Math.abs(min(a, other) - min(b, other)) >= EPSILON || Math.abs(max(a, other) - max(b, other)) >= EPSILON) return false;
        return true;
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }

    private CollisionBoxes() {
    }
}
