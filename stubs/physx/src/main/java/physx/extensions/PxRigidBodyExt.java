// Stand-in for physx-jni's physx.extensions.PxRigidBodyExt on a machine without the PhysX natives: only the members the program calls.
package physx.extensions;

import physx.NativeObject;
import physx.physics.PxRigidDynamic;

public class PxRigidBodyExt extends NativeObject {
    public static void setMassAndUpdateInertia(PxRigidDynamic body, float mass) { throw missing(); }
}
