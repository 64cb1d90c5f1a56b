// Stand-in for physx-jni's physx.common.PxFoundation on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxFoundation extends NativeObject {
    public void release() { throw missing(); }
}
