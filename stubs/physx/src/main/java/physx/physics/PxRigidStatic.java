// Stand-in for physx-jni's physx.physics.PxRigidStatic: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.common.PxTransform;

/** An actor that never moves; dynamic bodies stop at its box. */
public class PxRigidStatic extends PxActor {
    PxRigidStatic(PxTransform pose) {
        super(pose);
    }
}
