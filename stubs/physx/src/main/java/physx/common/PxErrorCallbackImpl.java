// Stand-in for physx-jni's physx.common.PxErrorCallbackImpl on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxErrorCallbackImpl extends NativeObject {
    public void reportError(PxErrorCodeEnum code, String message, String file, int line) {
    }
}
