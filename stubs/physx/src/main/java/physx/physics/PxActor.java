// Stand-in for physx-jni's physx.physics.PxActor: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import java.util.ArrayList;
import java.util.List;

import physx.NativeObject;
import physx.common.PxTransform;

/** An actor's pose (position in doubles, rotation as a unit quaternion) and attached shapes. */
public class PxActor extends NativeObject {
    final List<PxShape> shapes = new ArrayList<>();
    final double[] position = new double[3];
    final double[] rotation = {0.0, 0.0, 0.0, 1.0};
    PxScene scene;

    PxActor(PxTransform pose) {
        pose(pose);
    }

    final void pose(PxTransform pose) {
        position[0] = pose.getP().getX();
        position[1] = pose.getP().getY();
        position[2] = pose.getP().getZ();
        rotation[0] = pose.getQ().getX();
        rotation[1] = pose.getQ().getY();
        rotation[2] = pose.getQ().getZ();
        rotation[3] = pose.getQ().getW();
    }

    public boolean attachShape(PxShape shape) {
        shapes.add(shape);
        return true;
    }

    public void release() {
        if (scene != null) scene.removeActor(this);
        destroy();
    }

    boolean simulates() {
        for (PxShape shape : shapes) if (shape.simulation) return true;
        return false;
    }

    /**
     * The axis-aligned box {minX, minY, minZ, maxX, maxY, maxZ} holding the actor's simulation shapes at its pose:
     * each shape's half extents turned by the rotation, the box around them.
     */
    double[] box() {
        double x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        double[][] m = {
            {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w)},
            {2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w)},
            {2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)}};
        double[] extent = new double[3];
        for (PxShape shape : shapes) {
            if (!shape.simulation) continue;
            for (int i = 0; i < 3; i++) {
                double e = Math.abs(m[i][0]) * shape.half[0] + Math.abs(m[i][1]) * shape.half[1] + Math.abs(m[i][2]) * shape.half[2];
                extent[i] = Math.max(extent[i], e);
            }
        }
        return new double[] {position[0] - extent[0], position[1] - extent[1], position[2] - extent[2],
                position[0] + extent[0], position[1] + extent[1], position[2] + extent[2]};
    }
}
