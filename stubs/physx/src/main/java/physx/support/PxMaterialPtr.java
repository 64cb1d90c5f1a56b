// Stand-in for physx-jni's physx.support.PxMaterialPtr on a machine without the PhysX natives: only the members the program calls.
package physx.support;

import physx.NativeObject;

public class PxMaterialPtr extends NativeObject {
    public static PxMaterialPtr wrapPointer(long address) { throw missing(); }
}
