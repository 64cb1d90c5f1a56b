// Stand-in for physx-jni's physx.common.PxCudaContextManager on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxCudaContextManager extends NativeObject {
    public boolean contextIsValid() { throw missing(); }
    public String getDeviceName() { throw missing(); }
    public void release() { throw missing(); }
}
