// Stand-in for physx-jni's physx.geometry.PxBoxGeometry on a machine without the PhysX natives: only the members the program calls.
package physx.geometry;

public class PxBoxGeometry extends PxGeometry {
    public PxBoxGeometry(float halfX, float halfY, float halfZ) {
    }
}
