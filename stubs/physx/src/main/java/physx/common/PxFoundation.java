// Stand-in for physx-jni's physx.common.PxFoundation: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

public class PxFoundation extends NativeObject {
    public void release() { destroy(); }
}
