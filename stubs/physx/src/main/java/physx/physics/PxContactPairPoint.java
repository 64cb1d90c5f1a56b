// Stand-in for physx-jni's physx.physics.PxContactPairPoint on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;
import physx.common.PxVec3;

public class PxContactPairPoint extends NativeObject {
    public float getSeparation() { throw missing(); }
    public PxVec3 getImpulse() { throw missing(); }
    public PxVec3 getNormal() { throw missing(); }
    public PxVec3 getPosition() { throw missing(); }
}
