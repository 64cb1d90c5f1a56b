// Stand-in for physx-jni's physx.geometry.PxSphereGeometry on a machine without the PhysX natives: only the members the program calls.
package physx.geometry;

public class PxSphereGeometry extends PxGeometry {
    public PxSphereGeometry(float radius) {
    }
}
