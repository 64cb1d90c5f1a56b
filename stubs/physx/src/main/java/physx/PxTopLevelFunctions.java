// Stand-in for physx-jni's physx.PxTopLevelFunctions: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx;

import physx.common.PxDefaultAllocator;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxErrorCallbackImpl;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.physics.PxPhysics;
import physx.physics.PxSimulationFilterShader;

public class PxTopLevelFunctions extends NativeObject {
    /** The SDK version number this stand-in answers with; a foundation or physics asked for another is not made. */
    private static final int PHYSICS_VERSION = 5 << 24 | 1 << 16;

    public static int getPHYSICS_VERSION() { return PHYSICS_VERSION; }

    public static PxFoundation CreateFoundation(int version, PxDefaultAllocator allocator, PxErrorCallbackImpl errors) {
        return version == PHYSICS_VERSION ? new PxFoundation() : null;
    }

    public static PxPhysics CreatePhysics(int version, PxFoundation foundation, PxTolerancesScale scale) {
        return version == PHYSICS_VERSION ? new PxPhysics() : null;
    }

    public static boolean InitExtensions(PxPhysics physics) { return true; }

    public static void CloseExtensions() {
    }

    /** Steps run on the caller's thread, so the dispatcher holds no workers. */
    public static PxDefaultCpuDispatcher DefaultCpuDispatcherCreate(int threads) { return new PxDefaultCpuDispatcher(); }

    /** Every simulation shape touches every other; the filter data is kept but not read. */
    public static PxSimulationFilterShader DefaultFilterShader() { return new PxSimulationFilterShader(); }
}
