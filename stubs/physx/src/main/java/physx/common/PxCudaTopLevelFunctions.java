// Stand-in for physx-jni's physx.common.PxCudaTopLevelFunctions: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

public class PxCudaTopLevelFunctions extends NativeObject {
    /** The stand-in has no GPU, so no CUDA context manager is made. */
    public static PxCudaContextManager CreateCudaContextManager(PxFoundation foundation, PxCudaContextManagerDesc desc) {
        return null;
    }
}
