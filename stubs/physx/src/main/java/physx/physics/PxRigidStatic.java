// Stand-in for physx-jni's physx.physics.PxRigidStatic on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public class PxRigidStatic extends PxActor {
}
