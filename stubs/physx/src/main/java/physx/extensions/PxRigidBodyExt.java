// Stand-in for physx-jni's physx.extensions.PxRigidBodyExt: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.extensions;

import physx.NativeObject;
import physx.physics.PxRigidDynamic;

public class PxRigidBodyExt extends NativeObject {
    /** Sets the body's mass, which forces and impulses divide by; the stand-in turns no body from impacts, so inertia is not kept. */
    public static void setMassAndUpdateInertia(PxRigidDynamic body, float mass) {
        body.setMass(mass);
    }
}
