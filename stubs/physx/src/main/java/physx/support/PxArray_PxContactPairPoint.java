// Stand-in for physx-jni's physx.support.PxArray_PxContactPairPoint on a machine without the PhysX natives: only the members the program calls.
package physx.support;

import physx.NativeObject;
import physx.physics.PxContactPairPoint;

public class PxArray_PxContactPairPoint extends NativeObject {
    public PxArray_PxContactPairPoint(int capacity) {
    }

    public PxContactPairPoint begin() { throw missing(); }
    public PxContactPairPoint get(int index) { throw missing(); }
}
