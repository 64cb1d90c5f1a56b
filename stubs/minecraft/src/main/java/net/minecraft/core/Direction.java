// Stand-in for Minecraft's net.minecraft.core.Direction: only the members the program calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/** The six block faces. 3D index: down, up, north, south, west, east; 2D (horizontal) index: south, west, north, east. */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_3D = values();
    private final int data3d;
    private final int opposite;
    private final int data2d;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.normal = normal;
    }

    public int get3DDataValue() {
        return data3d;
    }

    public static Direction from3DDataValue(int index) {
        return BY_3D[Math.abs(index % BY_3D.length)];
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }

    /** POSITIVE when the normal points along its axis, NEGATIVE against it. */
    public AxisDirection getAxisDirection() {
        return normal.getX() + normal.getY() + normal.getZ() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Axis getAxis() {
        return axis;
    }

    public Direction getOpposite() {
        return BY_3D[opposite];
    }

    public Vec3i getUnitVec3i() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    /** Turns clockwise around the Y axis seen from above; only horizontal directions. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** Yaw in degrees: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return (data2d & 3) * 90;
    }

    /** The direction whose normal is closest to (x, y, z); ties keep the earlier direction. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : BY_3D) {
            double dot = x * direction.getStepX() + y * direction.getStepY() + z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public static Direction getApproximateNearest(Vec3 vector) {
        return getApproximateNearest(vector.x, vector.y, vector.z);
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    /** The three coordinate axes. */
    public enum Axis {
        X, Y, Z;

        public static final Axis[] VALUES = values();

        public int choose(int x, int y, int z) {
            return this == X ? x : this == Y ? y : z;
        }

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }

        public boolean isHorizontal() {
            return this != Y;
        }
    }

    /** The horizontal directions, in clockwise order from north. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        private static final List<Direction> FACES = List.of(NORTH, EAST, SOUTH, WEST);

        @Override
        public Iterator<Direction> iterator() {
            return FACES.iterator();
        }
    }
}
