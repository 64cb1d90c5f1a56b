// Stand-in for physx-jni's physx.common.PxCudaContextManagerDesc: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

public class PxCudaContextManagerDesc extends NativeObject {
}
