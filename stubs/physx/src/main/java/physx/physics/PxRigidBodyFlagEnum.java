// Stand-in for physx-jni's physx.physics.PxRigidBodyFlagEnum on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public enum PxRigidBodyFlagEnum {
    eKINEMATIC, eENABLE_SPECULATIVE_CCD;
}
