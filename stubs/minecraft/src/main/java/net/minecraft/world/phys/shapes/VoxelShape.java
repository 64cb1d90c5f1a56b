// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only the members the program calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape as a list of boxes (which may overlap), in block-local or world coordinates. */
public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Each of the twelve edges of every box, from its lower to its upper end. */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            for (double u : new double[] {b.minY, b.maxY}) for (double v : new double[] {b.minZ, b.maxZ}) consumer.consume(b.minX, u, v, b.maxX, u, v);
            for (double u : new double[] {b.minX, b.maxX}) for (double v : new double[] {b.minZ, b.maxZ}) consumer.consume(u, b.minY, v, u, b.maxY, v);
            for (double u : new double[] {b.minX, b.maxX}) for (double v : new double[] {b.minY, b.maxY}) consumer.consume(u, v, b.minZ, u, v, b.maxZ);
        }
    }

    /** The box around all parts; throws for an empty shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) bounds = bounds.minmax(box);
        return bounds;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(box -> box.move(dx, dy, dz)).toList());
    }

    /** The same space as fewest non-overlapping boxes. */
    public VoxelShape optimize() {
        return Shapes.join(this, Shapes.empty(), BooleanOp.OR);
    }

    /**
     * The first entry of from-to into the shape placed at pos; a start (nudged along the ray) inside the
     * shape gives an inside hit facing back along the ray. Null if it misses.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 start = from.add(delta.scale(0.001));
        Vec3 local = start.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (AABB box : boxes) {
            if (box.contains(local)) {
                return new BlockHitResult(start, Direction.getApproximateNearest(delta).getOpposite(), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    /** How far (up to distance) a box can move along axis before it touches this shape. */
    public double collide(Direction.Axis axis, AABB moving, double distance) {
        for (AABB box : boxes) {
            if (Math.abs(distance) < Shapes.EPSILON) return 0;
            if (!overlapsAcross(axis, box, moving)) continue;
            if (distance > 0 && box.min(axis) >= moving.max(axis) - Shapes.EPSILON) {
                distance = Math.min(distance, box.min(axis) - moving.max(axis));
            } else if (distance < 0 && box.max(axis) <= moving.min(axis) + Shapes.EPSILON) {
                distance = Math.max(distance, box.max(axis) - moving.min(axis));
            }
        }
        return distance;
    }

    private static boolean overlapsAcross(Direction.Axis axis, AABB a, AABB b) {
        for (Direction.Axis other : Direction.Axis.VALUES) {
            if (other == axis) continue;
            if (a.max(other) - Shapes.EPSILON <= b.min(other) || a.min(other) + Shapes.EPSILON >= b.max(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
