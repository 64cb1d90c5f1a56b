// Stand-in for physx-jni's physx.physics.PxFilterData on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxFilterData extends NativeObject {
    public PxFilterData(int word0, int word1, int word2, int word3) {
    }
}
