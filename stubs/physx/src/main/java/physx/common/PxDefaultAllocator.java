// Stand-in for physx-jni's physx.common.PxDefaultAllocator on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxDefaultAllocator extends NativeObject {
}
