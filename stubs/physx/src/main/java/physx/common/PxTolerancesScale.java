// Stand-in for physx-jni's physx.common.PxTolerancesScale on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxTolerancesScale extends NativeObject {
}
