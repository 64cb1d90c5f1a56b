// Stand-in for physx-jni's physx.common.PxCudaContextManager: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

/** The stand-in has no GPU: never created (PxCudaTopLevelFunctions), never valid. */
public class PxCudaContextManager extends NativeObject {
    public boolean contextIsValid() { return false; }
    public String getDeviceName() { return ""; }
    public void release() { destroy(); }
}
