// Stand-in for physx-jni's physx.physics.PxContactPairPoint: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;
import physx.common.PxVec3;

public class PxContactPairPoint extends NativeObject {
    final PxVec3 position = new PxVec3(), normal = new PxVec3(), impulse = new PxVec3();
    float separation;

    public float getSeparation() { return separation; }
    public PxVec3 getImpulse() { return impulse; }
    public PxVec3 getNormal() { return normal; }
    public PxVec3 getPosition() { return position; }
}
