// Stand-in for physx-jni's physx.PxTopLevelFunctions on a machine without the PhysX natives: only the members the program calls.
package physx;

import physx.common.PxDefaultAllocator;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxErrorCallbackImpl;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.physics.PxPhysics;
import physx.physics.PxSimulationFilterShader;

public class PxTopLevelFunctions extends NativeObject {
    public static int getPHYSICS_VERSION() { throw missing(); }
    public static PxFoundation CreateFoundation(int version, PxDefaultAllocator allocator, PxErrorCallbackImpl errors) { throw missing(); }
    public static PxPhysics CreatePhysics(int version, PxFoundation foundation, PxTolerancesScale scale) { throw missing(); }
    public static boolean InitExtensions(PxPhysics physics) { throw missing(); }
    public static void CloseExtensions() { throw missing(); }
    public static PxDefaultCpuDispatcher DefaultCpuDispatcherCreate(int threads) { throw missing(); }
    public static PxSimulationFilterShader DefaultFilterShader() { throw missing(); }
}
