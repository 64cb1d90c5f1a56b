// Stand-in for physx-jni's physx.physics.PxActor on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxActor extends NativeObject {
    public boolean attachShape(PxShape shape) { throw missing(); }
    public void release() { throw missing(); }
}
