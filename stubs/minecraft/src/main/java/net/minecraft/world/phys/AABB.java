// Stand-in for Minecraft's net.minecraft.world.phys.AABB: only the members the program calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/** An immutable axis-aligned box; the constructor orders each pair of bounds. */
public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public double min(Direction.Axis axis) {
        return axis.choose(minX, minY, minZ);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    /** The average side length. */
    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /** Grows the box on the side the delta points to. */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
            dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public AABB expandTowards(Vec3 delta) {
        return expandTowards(delta.x, delta.y, delta.z);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB deflate(double x, double y, double z) {
        return inflate(-x, -y, -z);
    }

    public AABB deflate(double amount) {
        return inflate(-amount);
    }

    public AABB intersect(AABB other) {
        return new AABB(Math.max(minX, other.minX), Math.max(minY, other.minY), Math.max(minZ, other.minZ),
            Math.min(maxX, other.maxX), Math.min(maxY, other.maxY), Math.min(maxZ, other.maxZ));
    }

    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
            Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 delta) {
        return move(delta.x, delta.y, delta.z);
    }

    public AABB move(Vec3i delta) {
        return move(delta.getX(), delta.getY(), delta.getZ());
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    /** True if the open interiors overlap (touching faces do not count). */
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    /** Min bounds inclusive, max bounds exclusive. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    public double distanceToSqr(Vec3 point) {
        double dx = Math.max(Math.max(minX - point.x, point.x - maxX), 0);
        double dy = Math.max(Math.max(minY - point.y, point.y - maxY), 0);
        double dz = Math.max(Math.max(minZ - point.z, point.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Where the segment from-to first enters the box; empty if it misses or starts inside. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        Hit hit = hit(from, to, 1.0);
        return hit == null ? Optional.empty() : Optional.of(hit.point);
    }

    /** The nearest entry of the segment into any of the boxes moved to pos, or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        Hit best = null;
        double limit = 1.0;
        for (AABB box : boxes) {
            Hit hit = box.move(pos).hit(from, to, limit);
            if (hit != null) {
                best = hit;
                limit = hit.fraction;
            }
        }
        return best == null ? null : new BlockHitResult(best.point, best.face, pos, false);
    }

    record Hit(double fraction, Vec3 point, Direction face) {
    }

    /** Slab test: the entry point of from-to into the box before fraction limit, with the face entered. */
    Hit hit(Vec3 from, Vec3 to, double limit) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double enter = -Double.MAX_VALUE, exit = Double.MAX_VALUE;
        Direction face = null;
        double[][] slabs = {{from.x, dx, minX, maxX}, {from.y, dy, minY, maxY}, {from.z, dz, minZ, maxZ}};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP},
            {Direction.NORTH, Direction.SOUTH}};
        for (int axis = 0; axis < 3; axis++) {
            double start = slabs[axis][0], delta = slabs[axis][1], min = slabs[axis][2], max = slabs[axis][3];
            if (Math.abs(delta) < EPSILON) {
                if (start < min || start > max) return null;
                continue;
            }
            double t1 = (min - start) / delta, t2 = (max - start) / delta;
            Direction near = delta > 0 ? faces[axis][0] : faces[axis][1];
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > enter) {
                enter = t1;
                face = near;
            }
            exit = Math.min(exit, t2);
        }
        if (face == null || enter > exit || enter < 0 || enter > limit) return null;
        return new Hit(enter, new Vec3(from.x + dx * enter, from.y + dy * enter, from.z + dz * enter), face);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AABB box && Double.compare(box.minX, minX) == 0 && Double.compare(box.minY, minY) == 0
            && Double.compare(box.minZ, minZ) == 0 && Double.compare(box.maxX, maxX) == 0
            && Double.compare(box.maxY, maxY) == 0 && Double.compare(box.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(minX);
        hash = hash * 31 + Double.hashCode(minY);
        hash = hash * 31 + Double.hashCode(minZ);
        hash = hash * 31 + Double.hashCode(maxX);
        hash = hash * 31 + Double.hashCode(maxY);
        return hash * 31 + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
