// Stand-in for physx-jni's physx.common.PxCudaTopLevelFunctions on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxCudaTopLevelFunctions extends NativeObject {
    public static PxCudaContextManager CreateCudaContextManager(PxFoundation foundation, PxCudaContextManagerDesc desc) { throw missing(); }
}
