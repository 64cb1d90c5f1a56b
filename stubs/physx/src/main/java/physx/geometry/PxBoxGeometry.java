// Stand-in for physx-jni's physx.geometry.PxBoxGeometry: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.geometry;

import physx.common.PxVec3;

public class PxBoxGeometry extends PxGeometry {
    private final PxVec3 halfExtents;

    public PxBoxGeometry(float halfX, float halfY, float halfZ) {
        halfExtents = new PxVec3(halfX, halfY, halfZ);
    }

    public PxVec3 getHalfExtents() { return halfExtents; }
}
