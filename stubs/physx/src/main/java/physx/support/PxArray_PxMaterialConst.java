// Stand-in for physx-jni's physx.support.PxArray_PxMaterialConst on a machine without the PhysX natives: only the members the program calls.
package physx.support;

import physx.NativeObject;
import physx.physics.PxMaterial;

public class PxArray_PxMaterialConst extends NativeObject {
    public PxArray_PxMaterialConst(int capacity) {
    }

    public void clear() { throw missing(); }
    public void pushBack(PxMaterial material) { throw missing(); }
    public PxMaterial begin() { throw missing(); }
}
