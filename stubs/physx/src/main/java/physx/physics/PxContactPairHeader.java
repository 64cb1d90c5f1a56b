// Stand-in for physx-jni's physx.physics.PxContactPairHeader on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxContactPairHeader extends NativeObject {
    public PxActor getActors(int index) { throw missing(); }
}
