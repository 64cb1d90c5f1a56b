// Stand-in for physx-jni's physx.common.PxTransform: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

/** A position and a rotation; getP/getQ give the transform's own fields, setP/setQ copy the values given. */
public class PxTransform extends NativeObject {
    private final PxVec3 p = new PxVec3();
    private final PxQuat q = new PxQuat(0.0f, 0.0f, 0.0f, 1.0f);

    public PxTransform(PxIDENTITYEnum identity) {
    }

    public PxVec3 getP() { return p; }
    public PxQuat getQ() { return q; }

    public void setP(PxVec3 value) {
        p.setX(value.getX());
        p.setY(value.getY());
        p.setZ(value.getZ());
    }

    public void setQ(PxQuat value) {
        q.setX(value.getX());
        q.setY(value.getY());
        q.setZ(value.getZ());
        q.setW(value.getW());
    }
}
