// Stand-in for physx-jni's physx.physics.PxSceneFlags on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxSceneFlags extends NativeObject {
    public void raise(PxSceneFlagEnum flag) { throw missing(); }
}
