// Stand-in for physx-jni's physx.common.PxVec3: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

public class PxVec3 extends NativeObject {
    private float x, y, z;

    public PxVec3() {
    }

    public PxVec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public void setX(float value) { x = value; }
    public void setY(float value) { y = value; }
    public void setZ(float value) { z = value; }
}
