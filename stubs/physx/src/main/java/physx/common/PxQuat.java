// Stand-in for physx-jni's physx.common.PxQuat on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxQuat extends NativeObject {
    public PxQuat(float x, float y, float z, float w) {
    }

    public float getX() { throw missing(); }
    public float getY() { throw missing(); }
    public float getZ() { throw missing(); }
    public float getW() { throw missing(); }
    public void setX(float value) { throw missing(); }
    public void setY(float value) { throw missing(); }
    public void setZ(float value) { throw missing(); }
    public void setW(float value) { throw missing(); }
}
