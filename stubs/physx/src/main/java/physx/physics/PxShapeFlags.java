// Stand-in for physx-jni's physx.physics.PxShapeFlags: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;

public class PxShapeFlags extends NativeObject {
    final byte flags;

    public PxShapeFlags(byte flags) {
        this.flags = flags;
    }

    boolean isSet(PxShapeFlagEnum flag) { return (flags & flag.value) != 0; }
}
