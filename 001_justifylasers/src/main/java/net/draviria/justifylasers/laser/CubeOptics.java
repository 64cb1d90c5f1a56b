package net.draviria.justifylasers.laser;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Oriented boxes of cubes: the frame a beam enters and leaves by. */
public final class CubeOptics {
    /** Half size of a standard cube, 0.9 blocks across. */
    private static final Vec3 HALF_SIZE = new Vec3(0.45, 0.45, 0.45);

    public record Hit(Vec3 position) {}

    /**
     * An oriented box: unit axes right, up and forward about a centre, with half sizes along
     * those axes. A beam leaving a cube leaves along forward.
     */
    public record Frame(Vec3 center, Vec3 right, Vec3 up, Vec3 forward, Vec3 halfSize) {
        public Frame(Vec3 center, Vec3 right, Vec3 up, Vec3 forward) {
            this(center, right, up, forward, HALF_SIZE);
        }

        /** A point given in the frame's axes, in world space. */
        public Vec3 toWorld(Vec3 local) {
            return center.add(right.scale(local.x)).add(up.scale(local.y)).add(forward.scale(local.z));
        }

        /** Half sizes of the world-axis box around the rotated frame. */
        public Vec3 halfExtents() {
            return new Vec3(extent(right.x, up.x, forward.x), extent(right.y, up.y, forward.y),
                    extent(right.z, up.z, forward.z));
        }

        private double extent(double r, double u, double f) {
            return Math.abs(r) * halfSize.x + Math.abs(u) * halfSize.y + Math.abs(f) * halfSize.z;
        }

        /**
         * The first point of the segment inside the box, or null when it misses. A segment
         * starting inside the box hits at its start.
         */
        public Hit intersect(Vec3 from, Vec3 to) {
            Vec3 delta = to.subtract(from);
            Vec3 relative = from.subtract(center);
            Vec3[] axes = {right, up, forward};
            double[] half = {halfSize.x, halfSize.y, halfSize.z};
            double near = 0.0, far = 1.0;
            // Slab test along each axis, in fractions of the segment.
            for (int i = 0; i < 3; i++) {
                double offset = relative.dot(axes[i]), speed = delta.dot(axes[i]);
                if (Math.abs(speed) < 1.0E-12) {
                    if (Math.abs(offset) > half[i]) return null;
                    continue;
                }
                double a = (-half[i] - offset) / speed, b = (half[i] - offset) / speed;
                near = Math.max(near, Math.min(a, b));
                far = Math.min(far, Math.max(a, b));
                if (near > far) return null;
            }
            return new Hit(from.add(delta.scale(near)));
        }
    }

    /** A standard cube's frame turned by yaw, then pitch, with forward on +z at yaw 0. */
    public static Frame frame(Vec3 center, float yaw, float pitch) {
        Quaternionf q = new Quaternionf().rotationY((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(pitch));
        return new Frame(center, axis(q, 1, 0, 0), axis(q, 0, 1, 0), axis(q, 0, 0, 1));
    }

    private static Vec3 axis(Quaternionf q, float x, float y, float z) {
        Vector3f v = q.transform(new Vector3f(x, y, z));
        return new Vec3(v.x, v.y, v.z);
    }

    private CubeOptics() {}
}
