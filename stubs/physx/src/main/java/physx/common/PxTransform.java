// Stand-in for physx-jni's physx.common.PxTransform on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxTransform extends NativeObject {
    public PxTransform(PxIDENTITYEnum identity) {
    }

    public PxVec3 getP() { throw missing(); }
    public PxQuat getQ() { throw missing(); }
    public void setP(PxVec3 p) { throw missing(); }
    public void setQ(PxQuat q) { throw missing(); }
}
