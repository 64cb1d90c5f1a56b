// Stand-in for physx-jni's physx.physics.PxPhysics on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;
import physx.common.PxTolerancesScale;
import physx.common.PxTransform;
import physx.geometry.PxGeometry;

public class PxPhysics extends NativeObject {
    public PxTolerancesScale getTolerancesScale() { throw missing(); }
    public PxScene createScene(PxSceneDesc desc) { throw missing(); }
    public PxMaterial createMaterial(float staticFriction, float dynamicFriction, float restitution) { throw missing(); }
    public PxShape createShape(PxGeometry geometry, PxMaterial material, boolean exclusive, PxShapeFlags flags) { throw missing(); }
    public PxRigidDynamic createRigidDynamic(PxTransform pose) { throw missing(); }
    public PxRigidStatic createRigidStatic(PxTransform pose) { throw missing(); }
    public void release() { throw missing(); }
}
