// Stand-in for physx-jni's physx.common.PxQuat: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

public class PxQuat extends NativeObject {
    private float x, y, z, w;

    public PxQuat(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public float getW() { return w; }
    public void setX(float value) { x = value; }
    public void setY(float value) { y = value; }
    public void setZ(float value) { z = value; }
    public void setW(float value) { w = value; }
}
