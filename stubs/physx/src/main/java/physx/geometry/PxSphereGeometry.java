// Stand-in for physx-jni's physx.geometry.PxSphereGeometry: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.geometry;

public class PxSphereGeometry extends PxGeometry {
    private final float radius;

    public PxSphereGeometry(float radius) {
        this.radius = radius;
    }

    public float getRadius() { return radius; }
}
