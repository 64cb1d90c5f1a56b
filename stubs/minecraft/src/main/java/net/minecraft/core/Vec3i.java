// Stand-in for Minecraft's net.minecraft.core.Vec3i: only the members the program calls.
package net.minecraft.core;

/** An integer vector; subclasses such as BlockPos.MutableBlockPos may change it. */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public int get(Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    public Vec3i cross(Vec3i other) {
        return new Vec3i(y * other.getZ() - z * other.getY(), z * other.getX() - x * other.getZ(),
            x * other.getY() - y * other.getX());
    }

    public double distSqr(Vec3i other) {
        double dx = x - other.getX(), dy = y - other.getY(), dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i other) {
        return Math.abs(x - other.getX()) + Math.abs(y - other.getY()) + Math.abs(z - other.getZ());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.getY()) return Integer.compare(y, other.getY());
        if (z != other.getZ()) return Integer.compare(z, other.getZ());
        return Integer.compare(x, other.getX());
    }

    /**
     * Prints "[x, y, z]", whereas Minecraft's Vec3i prints the class name with x=, y= and z=
     * fields.
     */
    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
