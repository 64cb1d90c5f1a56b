// Stand-in for physx-jni's physx.common.PxErrorCallbackImpl: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

public class PxErrorCallbackImpl extends NativeObject {
    public void reportError(PxErrorCodeEnum code, String message, String file, int line) {
    }
}
