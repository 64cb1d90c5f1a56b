// Stand-in for physx-jni's physx.physics.PxShapeFlags on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxShapeFlags extends NativeObject {
    public PxShapeFlags(byte flags) {
    }
}
