// Stand-in for physx-jni's physx.physics.PxPhysics: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;
import physx.common.PxTolerancesScale;
import physx.common.PxTransform;
import physx.geometry.PxGeometry;

public class PxPhysics extends NativeObject {
    private final PxTolerancesScale scale = new PxTolerancesScale();

    public PxTolerancesScale getTolerancesScale() { return scale; }
    public PxScene createScene(PxSceneDesc desc) { return new PxScene(desc); }
    public PxMaterial createMaterial(float staticFriction, float dynamicFriction, float restitution) { return new PxMaterial(staticFriction, dynamicFriction, restitution); }
    /**
     * The exclusive argument is ignored in this stub, unlike PhysX, where an exclusive shape can
     * be attached to only one actor.
     */
    public PxShape createShape(PxGeometry geometry, PxMaterial material, boolean exclusive, PxShapeFlags flags) { return new PxShape(geometry, material, flags); }
    public PxRigidDynamic createRigidDynamic(PxTransform pose) { return new PxRigidDynamic(pose); }
    public PxRigidStatic createRigidStatic(PxTransform pose) { return new PxRigidStatic(pose); }
    public void release() { destroy(); }
}
