// Stand-in for physx-jni's physx.support.PxArray_PxContactPairPoint: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.support;

import physx.NativeObject;
import physx.physics.PxContactPairPoint;

public class PxArray_PxContactPairPoint extends NativeObject {
    private final PxContactPairPoint[] points;

    public PxArray_PxContactPairPoint(int capacity) {
        points = new PxContactPairPoint[capacity];
        for (int i = 0; i < capacity; i++) points[i] = new PxContactPairPoint();
    }

    public PxContactPairPoint begin() { return points[0]; }
    public PxContactPairPoint get(int index) { return points[index]; }
}
