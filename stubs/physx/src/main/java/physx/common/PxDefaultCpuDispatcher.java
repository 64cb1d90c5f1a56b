// Stand-in for physx-jni's physx.common.PxDefaultCpuDispatcher on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxDefaultCpuDispatcher extends NativeObject {
}
