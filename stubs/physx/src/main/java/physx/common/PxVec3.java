// Stand-in for physx-jni's physx.common.PxVec3 on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxVec3 extends NativeObject {
    public float getX() { throw missing(); }
    public float getY() { throw missing(); }
    public float getZ() { throw missing(); }
    public void setX(float value) { throw missing(); }
    public void setY(float value) { throw missing(); }
    public void setZ(float value) { throw missing(); }
}
