// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only the members the program calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Builds and combines {@link VoxelShape}s. */
public final class Shapes {
    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0 to 1); a box with no volume gives the empty shape. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static VoxelShape create(AABB box) {
        if (box.getXsize() < EPSILON || box.getYsize() < EPSILON || box.getZsize() < EPSILON) return EMPTY;
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return or(first, new VoxelShape[]{second});
    }

    /** The union; the parts are kept side by side. */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // The game builds the union as one voxel grid, so its toAabbs gives non-overlapping boxes.
        // This stub only concatenates the box lists, so toAabbs can return overlapping or
        // adjoining boxes.
        List<AABB> boxes = new ArrayList<>(first.boxes);
        for (VoxelShape other : others) boxes.addAll(other.boxes);
        return new VoxelShape(boxes);
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        // The game's join and joinIsNotEmpty throw IllegalArgumentException for an op that is true
        // when a point is in neither shape. This stub has no such check and only marks cells
        // inside the span of the two shapes' box edges.
        Grid grid = new Grid(first, second, op);
        return new VoxelShape(grid.merge());
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        Grid grid = new Grid(first, second, op);
        for (boolean[][] plane : grid.filled) {
            for (boolean[] row : plane) {
                for (boolean cell : row) if (cell) return true;
            }
        }
        return false;
    }

    /** How far box can move along axis (up to distance) before touching any of the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(distance) < EPSILON) return 0;
            distance = shape.collide(axis, box, distance);
        }
        return distance;
    }

    /** Space cut at every box edge of both shapes, each cell marked by op(in first, in second). */
    private static final class Grid {
        final double[] xs;
        final double[] ys;
        final double[] zs;
        final boolean[][][] filled;

        Grid(VoxelShape first, VoxelShape second, BooleanOp op) {
            xs = cuts(first, second, Direction.Axis.X);
            ys = cuts(first, second, Direction.Axis.Y);
            zs = cuts(first, second, Direction.Axis.Z);
            filled = new boolean[Math.max(xs.length - 1, 0)][Math.max(ys.length - 1, 0)][Math.max(zs.length - 1, 0)];
            for (int i = 0; i < xs.length - 1; i++) {
                for (int j = 0; j < ys.length - 1; j++) {
                    for (int k = 0; k < zs.length - 1; k++) {
                        double x = (xs[i] + xs[i + 1]) / 2, y = (ys[j] + ys[j + 1]) / 2, z = (zs[k] + zs[k + 1]) / 2;
                        filled[i][j][k] = op.apply(inside(first, x, y, z), inside(second, x, y, z));
                    }
                }
            }
        }

        private static double[] cuts(VoxelShape first, VoxelShape second, Direction.Axis axis) {
            TreeSet<Double> cuts = new TreeSet<>();
            for (VoxelShape shape : List.of(first, second)) {
                for (AABB box : shape.boxes) {
                    cuts.add(box.min(axis));
                    cuts.add(box.max(axis));
                }
            }
            return cuts.stream().mapToDouble(Double::doubleValue).toArray();
        }

        private static boolean inside(VoxelShape shape, double x, double y, double z) {
            for (AABB box : shape.boxes) if (box.contains(x, y, z)) return true;
            return false;
        }

        /** Greedily grows each free filled cell along x, then y, then z into a box. */
        List<AABB> merge() {
            int nx = filled.length, ny = nx == 0 ? 0 : filled[0].length, nz = ny == 0 ? 0 : filled[0][0].length;
            boolean[][][] used = new boolean[nx][ny][nz];
            List<AABB> boxes = new ArrayList<>();
            for (int k = 0; k < nz; k++) {
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        if (!filled[i][j][k] || used[i][j][k]) continue;
                        int i2 = i + 1, j2 = j + 1, k2 = k + 1;
                        while (i2 < nx && free(used, i2, i2 + 1, j, j + 1, k, k + 1)) i2++;
                        while (j2 < ny && free(used, i, i2, j2, j2 + 1, k, k + 1)) j2++;
                        while (k2 < nz && free(used, i, i2, j, j2, k2, k2 + 1)) k2++;
                        for (int a = i; a < i2; a++) {
                            for (int b = j; b < j2; b++) {
                                for (int c = k; c < k2; c++) used[a][b][c] = true;
                            }
                        }
                        boxes.add(new AABB(xs[i], ys[j], zs[k], xs[i2], ys[j2], zs[k2]));
                    }
                }
            }
            return boxes;
        }

        private boolean free(boolean[][][] used, int i1, int i2, int j1, int j2, int k1, int k2) {
            for (int a = i1; a < i2; a++) {
                for (int b = j1; b < j2; b++) {
                    for (int c = k1; c < k2; c++) if (!filled[a][b][c] || used[a][b][c]) return false;
                }
            }
            return true;
        }
    }
}
